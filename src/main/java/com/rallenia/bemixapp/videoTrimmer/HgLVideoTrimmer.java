/*
 * Holds the picked part as mStartPosition and mEndPosition in ms. Every change, from a handle or a
 * reset, goes through fitRange and then setRange, which updates the text, redraws the bar and
 * seeks the preview. The nested RangeBar reads those fields and the duration to draw itself, and
 * turns touches into ms for onRangeBarMoved. A Handler polls playback to move the strip's progress
 * and to stop at the end. Callers set min, max, listeners and destination, then the Uri; destroy
 * stops polling and playback.
 */
package com.rallenia.bemixapp.videoTrimmer;

import Jni.FFmpegCmd;
import VideoHandle.OnEditorListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.FileUtils;
import com.rallenia.bemixapp.videoTrimmer.interfaces.OnHgLVideoListener;
import com.rallenia.bemixapp.videoTrimmer.interfaces.OnTrimVideoListener;
import com.rallenia.bemixapp.videothumbselector.ThumbnailTimeline;

import java.io.File;
import java.util.Locale;

/**
 * Plays a video and lets the user pick the part to keep: the two handles of the range bar over
 * the frame strip mark its start and end, and the part is always between the min and max
 * duration (ms). Tapping the video plays or pauses the picked part. Save writes the part to the
 * destination path with ffmpeg and hands back its file Uri; cancel asks the listener to leave.
 */
public class HgLVideoTrimmer extends FrameLayout {

    private VideoView mVideoView;
    private TextView mVideoInfo;
    private ThumbnailTimeline mTimeline;
    private RangeBar mRangeBar;

    private Uri mSrc;
    private String mDestinationPath;
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnHgLVideoListener mOnHgLVideoListener;

    /**
     * Length in ms. It is 0 until the file or the player gives one, and while it is 0 the bar
     * ignores touches.
     */
    private int mDuration = 0;
    private int mMinDuration = 0;
    private int mMaxDuration = 0;
    /**
     * Kept by fitRange within 0 and mDuration, with start never after end.
     */
    private int mStartPosition = 0;
    private int mEndPosition = 0;

    /**
     * Tied to the looper of the thread that builds the view, so the runnable runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Polls every 100 ms while the video plays and stops reposting once it is paused, so each
     * start has to post it again.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mVideoView.isPlaying()) {
                return;
            }
            int position = mVideoView.getCurrentPosition();
            if (mDuration > 0) {
                // Percent of the whole video: 15000 ms of 60000 gives 25.0.
                mTimeline.setCurrentProgress(position * 100.0 / mDuration);
            }
            // The picked part plays once, then the player waits at its start again.
            if (position >= mEndPosition) {
                mVideoView.pause();
                mVideoView.seekTo(mStartPosition);
                return;
            }
            mHandler.postDelayed(this, 100);
        }
    };

    public HgLVideoTrimmer(Context context) {
        this(context, null);
    }

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_hgl_video_trimmer, this, true);
        mVideoView = findViewById(R.id.hglVideoView);
        mVideoInfo = findViewById(R.id.hglVideoInfo);
        mTimeline = findViewById(R.id.hglTimeline);
        mRangeBar = findViewById(R.id.hglRangeBar);
        // The bar's onDraw and onTouchEvent return early while this is unset.
        mRangeBar.mTrimmer = this;

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // When the file gave no length, the player's is used.
                if (mDuration <= 0) {
                    mDuration = mp.getDuration();
                    resetMetaData();
                }
                // Shows the frame at the part's start rather than the video's first frame.
                mVideoView.seekTo(mStartPosition);
                if (mOnHgLVideoListener != null) {
                    mOnHgLVideoListener.onVideoPrepared();
                }
            }
        });
        findViewById(R.id.hglVideoFrame).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    // Playback always begins inside the part: a position before the start, or at
                    // or past the end, goes back to the start first.
                    if (mVideoView.getCurrentPosition() < mStartPosition || mVideoView.getCurrentPosition() >= mEndPosition) {
                        mVideoView.seekTo(mStartPosition);
                    }
                    mVideoView.start();
                    // Restarts the polling, which ended with the last pause.
                    mHandler.post(mProgressRunnable);
                }
            }
        });
        findViewById(R.id.hglCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing also ends the polling at its next run.
                mVideoView.pause();
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.cancelAction();
                }
            }
        });
        findViewById(R.id.hglSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    /**
     * Like setMinDuration, this does not refit the current range; setVideoURI, or a later
     * resetMetaData call, applies it.
     */
    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setMinDuration(int minDuration) {
        mMinDuration = minDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnHgLVideoListener(OnHgLVideoListener onHgLVideoListener) {
        mOnHgLVideoListener = onHgLVideoListener;
    }

    /**
     * Without this, save reports that the trim failed.
     */
    public void setDestinationPath(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    /**
     * Reads the length from the file, picks the first part allowed and loads the frames once
     * the strip has its size.
     */
    public void setVideoURI(final Uri videoURI) {
        mSrc = videoURI;
        // The Uri's path is read as a file. The result is 0 when the file cannot be read, and
        // onPrepared then replaces it.
        mDuration = (int) FileUtils.getDurationFromFilePath(getContext(), videoURI.getPath());
        resetMetaData();
        mVideoView.setVideoURI(videoURI);
        // setUri waits for a non-zero width; the listener removes itself on its first call with
        // one, so it runs once.
        if (mTimeline.getWidth() > 0) {
            mTimeline.setUri(videoURI);
        } else {
            mTimeline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mTimeline.getWidth() > 0) {
                        mTimeline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mTimeline.setUri(videoURI);
                    }
                }
            });
        }
    }

    public void setVideoInformationVisibility(boolean visible) {
        mVideoInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Starts the picked part again from 0, as long as the current min and max allow.
     */
    public void resetMetaData() {
        // With 60000 ms, min 3000 and max 15000, start 0 stays and end 60000 is cut to 0 + 15000,
        // giving {0, 15000}.
        int[] range = fitRange(0, mDuration, mDuration, mMinDuration, mMaxDuration, true);
        setRange(range[0], range[1]);
    }

    public void destroy() {
        mHandler.removeCallbacks(mProgressRunnable);
        mVideoView.stopPlayback();
    }

    /**
     * The range rules: start and end stay within [0, duration] and the part's length within
     * [minDuration, maxDuration] (a max of 0 or one above the duration means the duration, a min
     * above the max means the max). The handle that was not moved gives way. Returns
     * {start, end} in ms.
     */
    public static int[] fitRange(int start, int end, int duration, int minDuration, int maxDuration, boolean isStartMoved) {
        int maxLength = maxDuration > 0 ? Math.min(maxDuration, duration) : duration;
        // A negative min counts as 0.
        int minLength = Math.min(Math.max(minDuration, 0), maxLength);
        start = Math.max(0, Math.min(start, duration));
        end = Math.max(0, Math.min(end, duration));
        if (isStartMoved) {
            // When the start moves, start is first held at least minLength before the video's end;
            // then end is pushed out to the min length and pulled in to the max. Example with
            // 60000/3000/15000: start dragged to 59000 with end 15000 gives start 57000 and end
            // 60000.
            start = Math.min(start, duration - minLength);
            end = Math.max(end, start + minLength);
            end = Math.min(end, start + maxLength);
        } else {
            // When the end moves, end is kept at least minLength and start follows it. End dragged
            // to 1000 with start 10000 gives end 3000, start min(10000, 0) = 0, so {0, 3000}.
            end = Math.max(end, minLength);
            start = Math.min(start, end - minLength);
            start = Math.max(start, end - maxLength);
        }
        return new int[]{start, end};
    }

    private void setRange(int start, int end) {
        // Compared before the fields change, so dragging only the end leaves the preview where it
        // is.
        boolean isStartChanged = start != mStartPosition;
        mStartPosition = start;
        mEndPosition = end;
        Context context = getContext();
        // Times show in whole seconds, rounded down: 1500 ms reads 0:01.
        mVideoInfo.setText(context.getString(R.string.hgl_trim_info,
                FileUtils.makeShortTimeString(context, start / 1000),
                FileUtils.makeShortTimeString(context, end / 1000),
                FileUtils.makeShortTimeString(context, (end - start) / 1000)));
        mRangeBar.invalidate();
        if (isStartChanged) {
            mVideoView.seekTo(start);
        }
    }

    private void onRangeBarMoved(int position, boolean isStartMoved) {
        // The handle not dragged keeps its stored position, and fitRange moves it only when the
        // rules need it.
        int[] range = isStartMoved
                ? fitRange(position, mEndPosition, mDuration, mMinDuration, mMaxDuration, true)
                : fitRange(mStartPosition, position, mDuration, mMinDuration, mMaxDuration, false);
        setRange(range[0], range[1]);
    }

    private static String seconds(int ms) {
        // Locale.US keeps a dot as the separator: 1500 ms becomes "1.500".
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }

    private void onSaveClicked() {
        // This also rejects an empty part, as when the duration is still 0.
        if (mSrc == null || mDestinationPath == null || mEndPosition <= mStartPosition) {
            if (mOnTrimVideoListener != null) {
                mOnTrimVideoListener.onError(getContext().getString(R.string.hgl_trim_failed));
            }
            return;
        }
        mVideoView.pause();
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.onTrimStarted();
        }
        // Copied so that a later setDestinationPath does not change the result of this run.
        final String destinationPath = mDestinationPath;
        // The part's length in microseconds for exec: 3000 ms gives 3000000.
        final long lengthMicros = (mEndPosition - mStartPosition) * 1000L;
        // -ss and -t before -i cut the input; the part is encoded again so it starts on a frame.
        final String[] cmd = {"ffmpeg", "-y", "-ss", seconds(mStartPosition), "-t", seconds(mEndPosition - mStartPosition),
                "-i", mSrc.getPath(), "-preset", "ultrafast", destinationPath};
        final String failed = getContext().getString(R.string.hgl_trim_failed);
        // ffmpeg runs on a new thread so that the UI thread is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegCmd.exec(cmd, lengthMicros, new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        if (mOnTrimVideoListener != null) {
                            mOnTrimVideoListener.getResult(Uri.fromFile(new File(destinationPath)));
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mOnTrimVideoListener != null) {
                            mOnTrimVideoListener.onError(failed);
                        }
                    }

                    @Override
                    public void onProgress(float progress) {
                    }
                });
            }
        }).start();
    }

    /**
     * The two handles over the frame strip. The part outside them is dimmed. A touch takes the
     * nearer handle.
     */
    public static class RangeBar extends View {

        private HgLVideoTrimmer mTrimmer;
        private final Paint mShadePaint = new Paint();
        private final Paint mHandlePaint = new Paint();
        /**
         * 12 dp in pixels, which is 36 at density 3.
         */
        private final float mHandleWidth;
        private boolean isStartTouched;

        public RangeBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            mHandleWidth = 12 * getResources().getDisplayMetrics().density;
            mShadePaint.setColor(Color.argb(150, 0, 0, 0));
            mHandlePaint.setColor(Color.WHITE);
        }

        /**
         * Maps ms to x between the two handle widths. With width 1000 and handle 36, 15000 of
         * 60000 gives 36 + 928 × 0.25 = 268. A duration of at least 1 avoids dividing by zero.
         */
        private float toX(int position) {
            int duration = Math.max(mTrimmer.mDuration, 1);
            return mHandleWidth + (getWidth() - 2 * mHandleWidth) * position / duration;
        }

        /**
         * The inverse of toX: 268 gives back 15000. An x outside the track gives a value below 0
         * or above the duration, which fitRange clamps.
         */
        private int toPosition(float x) {
            float width = Math.max(getWidth() - 2 * mHandleWidth, 1);
            return Math.round((x - mHandleWidth) / width * mTrimmer.mDuration);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mTrimmer == null) {
                return;
            }
            float startX = toX(mTrimmer.mStartPosition);
            float endX = toX(mTrimmer.mEndPosition);
            float height = getHeight();
            // The start handle sits left of startX and the end handle right of endX, so the part
            // stays uncovered; bars a quarter handle wide join them at top and bottom.
            canvas.drawRect(0, 0, startX - mHandleWidth, height, mShadePaint);
            canvas.drawRect(endX + mHandleWidth, 0, getWidth(), height, mShadePaint);
            canvas.drawRect(startX - mHandleWidth, 0, startX, height, mHandlePaint);
            canvas.drawRect(endX, 0, endX + mHandleWidth, height, mHandlePaint);
            float line = mHandleWidth / 4;
            canvas.drawRect(startX, 0, endX, line, mHandlePaint);
            canvas.drawRect(startX, height - line, endX, height, mHandlePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Until the length is known there is no range to move.
            if (mTrimmer == null || mTrimmer.mDuration <= 0) {
                return false;
            }
            float x = event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float startX = toX(mTrimmer.mStartPosition) - mHandleWidth / 2;
                    float endX = toX(mTrimmer.mEndPosition) + mHandleWidth / 2;
                    // Compares the touch with each handle's centre, and a tie goes to the start
                    // handle. Returning true keeps the rest of this gesture coming here.
                    isStartTouched = Math.abs(x - startX) <= Math.abs(x - endX);
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The start handle sits left of its position, the end handle right of it.
                    float offset = isStartTouched ? mHandleWidth / 2 : -mHandleWidth / 2;
                    // A finger on the start handle's centre at 250, with a 36 px handle, maps from
                    // 268 to 15000 ms. Each move and the release refit the range.
                    mTrimmer.onRangeBarMoved(toPosition(x + offset), isStartTouched);
                    return true;
                // Other actions, such as a cancel, leave the range as it is.
                default:
                    return true;
            }
        }
    }
}
