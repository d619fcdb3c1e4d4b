/*
 * Ties a player's lifecycle to the pipeline's SurfaceTexture. The constructor installs a prepared
 * listener that stores the video size and asks for a render, then posts the setup to the main
 * thread. attachSurface runs both after the data source is set and whenever a new SurfaceTexture
 * arrives, so the player gets the current Surface whichever comes first. The volatile flags
 * mPrepared and mReleased gate every playback call.
 */
package cn.garlavik.ezfilter.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import cn.garlavik.ezfilter.core.SurfaceTextureInput;
import cn.garlavik.ezfilter.video.player.IMediaPlayer;

/**
 * Start point of a video pipeline: a player decoding into the pipeline's SurfaceTexture. The
 * player is prepared on the main thread after the pipeline has been built, so the prepared
 * listener always comes after into() has returned. Calls that the player's state does not allow
 * yet (or any more) are ignored.
 */
public class VideoInput extends SurfaceTextureInput {

    private final IMediaPlayer mPlayer;
    private volatile boolean mPrepared;
    private volatile boolean mReleased;
    private volatile int mWidth;
    private volatile int mHeight;
    private Surface mSurface;

    public VideoInput(final Context context, final Uri uri, IMediaPlayer player,
                      final IMediaPlayer.OnPreparedListener preparedListener) {
        mPlayer = player;
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                // The size is stored before mPrepared is set, so once anything sees the player as
                // prepared, getWidth and getHeight already hold it.
                mWidth = mediaPlayer.getVideoWidth();
                mHeight = mediaPlayer.getVideoHeight();
                mPrepared = true;
                if (mEnvironment != null) {
                    mEnvironment.requestRender();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If release came before this task runs, the player is never given a source.
                if (mReleased) {
                    return;
                }
                try {
                    mPlayer.setDataSource(context, uri);
                    attachSurface();
                    mPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.e("VideoInput", "cannot play " + uri, e);
                }
            }
        });
    }

    @Override
    protected void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        // The old Surface is released only after the new one is attached, so the player is not
        // left pointing at a released Surface.
        Surface old = mSurface;
        synchronized (this) {
            mSurface = new Surface(surfaceTexture);
        }
        attachSurface();
        if (old != null) {
            old.release();
        }
    }

    /**
     * Shares its lock with release, so setSurface is never called once release has run.
     */
    private synchronized void attachSurface() {
        if (mSurface != null && !mReleased) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public IMediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public void seekTo(int ms) {
        if (mPrepared && !mReleased) {
            mPlayer.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return mPrepared && !mReleased && mPlayer.isPlaying();
    }

    public void start() {
        if (mPrepared && !mReleased) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * A second call does nothing; mPrepared is left set, but every playback call also checks
     * mReleased.
     */
    public synchronized void release() {
        if (!mReleased) {
            mReleased = true;
            mPlayer.release();
            if (mSurface != null) {
                mSurface.release();
            }
        }
    }
}
