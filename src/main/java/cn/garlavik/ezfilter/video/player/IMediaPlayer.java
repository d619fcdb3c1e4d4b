/*
 * Contract for a video player that takes a data source and an output Surface, is prepared
 * asynchronously, and is then driven through start, pause, seekTo and release. Three listener
 * types report preparation, completion and errors back to callers. The state-changing calls
 * declare IllegalStateException for a call made in the wrong state.
 */
package cn.garlavik.ezfilter.video.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {

	void setDataSource(Context context, Uri path) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException;

	void setSurface(Surface surface);

	void setVolume(float leftVolume, float rightVolume);

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void seekTo(int msec) throws IllegalStateException;

	void release();

	int getVideoWidth();

	int getVideoHeight();

	boolean isPlaying();

	int getCurrentPosition();

	int getDuration();

	void setLooping(boolean isLooping);

	void setOnPreparedListener(OnPreparedListener onPreparedListener);

	void setOnCompletionListener(OnCompletionListener onCompletionListener);

	void setOnErrorListener(OnErrorListener onErrorListener);

	/**
	 * Each callback receives the player that raised the event, so one listener object can serve
	 * several players.
	 */
	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mediaPlayer);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mediaPlayer);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mediaPlayer, int what, int extra);
	}

}
