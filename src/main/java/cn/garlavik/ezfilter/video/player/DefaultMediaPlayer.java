/*
 * Passes each IMediaPlayer call straight to one android.media.MediaPlayer made with this object.
 * The three listener setters wrap the given listener so it receives this wrapper rather than the
 * platform player, and a null listener clears the platform's.
 */
package cn.garlavik.ezfilter.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * IMediaPlayer over android.media.MediaPlayer. Listeners come on the main thread when the player
 * is made on a thread without a Looper.
 */
public class DefaultMediaPlayer implements IMediaPlayer {

    /**
     * Never replaced, so once release has run this object cannot play again.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();

    @Override
    public void setDataSource(Context context, Uri path) throws IOException {
        mMediaPlayer.setDataSource(context, path);
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void prepareAsync() {
        // Returns at once; the prepared listener reports when the player is ready.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void seekTo(int msec) {
        // In milliseconds, like getCurrentPosition and getDuration below.
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void setLooping(boolean isLooping) {
        mMediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
        mMediaPlayer.setOnPreparedListener(onPreparedListener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Passing this wrapper rather than mp keeps callers on the IMediaPlayer interface;
                // VideoInput, for one, reads the size through it.
                onPreparedListener.onPrepared(DefaultMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        mMediaPlayer.setOnCompletionListener(onCompletionListener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompletionListener.onCompletion(DefaultMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        mMediaPlayer.setOnErrorListener(onErrorListener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The result goes back to MediaPlayer: true means the error was handled, while
                // false makes it also call the completion listener.
                return onErrorListener.onError(DefaultMediaPlayer.this, what, extra);
            }
        });
    }
}
