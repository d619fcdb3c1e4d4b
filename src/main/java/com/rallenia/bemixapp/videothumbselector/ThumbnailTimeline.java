/*
 * Shows a video as a row of square frame thumbnails with a selector box over it, and turns taps
 * and drags into a position from 0 to 100. setUri sizes the row from the view's current width and
 * height. A background thread then fills the shared mFrames array one frame at a time and asks for
 * a redraw after each. onDraw paints whatever frames have arrived, plus the box at
 * mCurrentProgress. onTouchEvent maps the touch to a progress, stores it through
 * setCurrentProgress and passes it to the SeekListener.
 */
package com.rallenia.bemixapp.videothumbselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rallenia.bemixapp.videothumbselector.listener.SeekListener;

/**
 * A strip of the video's frames, side by side, with a selector box over one place in it.
 * Dragging or tapping moves the selector and reports its place as a percent (0 to 100) to the
 * SeekListener. setUri reads the frames on a thread of its own; call it once the view has its
 * size, since the count of frames follows the view's width.
 */
public class ThumbnailTimeline extends View {

    /**
     * Each setUri replaces this whole array, and the loading thread compares against it to notice
     * that it has been superseded.
     */
    private Bitmap[] mFrames = new Bitmap[0];
    private double mCurrentProgress = 0;
    private SeekListener mSeekListener;
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ThumbnailTimeline(Context context) {
        super(context);
        init();
    }

    public ThumbnailTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSelectorPaint.setColor(Color.WHITE);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
        // Converts 4 density-independent pixels to pixels, so the outline keeps its size across
        // screen densities.
        mSelectorPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setSeekListener(SeekListener seekListener) {
        mSeekListener = seekListener;
    }

    public void setCurrentProgress(double progress) {
        // Clamped, so the touch handler may pass values outside 0 to 100.
        mCurrentProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public double getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setUri(final Uri uri) {
        int height = Math.max(getHeight(), 1);
        // One square frame per view height of width, rounded up: 1000×150 gives ceil(6.67) = 7
        // frames, the last partly outside the view. Before layout the size is 0×0, which gives a
        // single frame.
        final int count = Math.max(1, (int) Math.ceil((double) getWidth() / height));
        final Bitmap[] frames = new Bitmap[count];
        mFrames = frames;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(uri.getPath());
                    String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long durationMs = length == null ? 0 : Long.parseLong(length);
                    // Stops early once a later setUri has put a new array in mFrames.
                    for (int i = 0; i < count && mFrames == frames; i++) {
                        // getFrameAtTime takes microseconds, so frame i sits at i/count of the
                        // duration: 10,000 ms and 7 frames put frame 3 at 4,285,714 µs. A missing
                        // duration puts every frame at time 0.
                        frames[i] = retriever.getFrameAtTime(durationMs * 1000 * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // postInvalidate is used because this runs off the UI thread.
                        postInvalidate();
                    }
                } catch (Exception e) {
                    // A failure leaves the remaining slots null, and onDraw skips them.
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A local copy, so a setUri during drawing cannot swap the array mid-loop.
        Bitmap[] frames = mFrames;
        int height = getHeight();
        for (int i = 0; i < frames.length; i++) {
            Bitmap frame = frames[i];
            if (frame != null) {
                // Each frame is cut to a square from its middle.
                int side = Math.min(frame.getWidth(), frame.getHeight());
                int left = (frame.getWidth() - side) / 2;
                int top = (frame.getHeight() - side) / 2;
                canvas.drawBitmap(frame, new Rect(left, top, left + side, top + side),
                        new Rect(i * height, 0, (i + 1) * height, height), mFramePaint);
            }
        }
        // The box spans 60% of the height, and its left edge travels over the width minus the box
        // width, so at 100 it touches the right edge: 1000×150 at 50 gives a 90-wide box starting
        // at 455.
        float boxWidth = height * 0.6f;
        float boxLeft = (float) (mCurrentProgress / 100 * (getWidth() - boxWidth));
        // Insetting by half the stroke keeps the outline inside the view.
        float inset = mSelectorPaint.getStrokeWidth() / 2;
        canvas.drawRect(new RectF(boxLeft + inset, inset, boxLeft + boxWidth - inset, height - inset), mSelectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float boxWidth = getHeight() * 0.6f;
                float range = Math.max(getWidth() - boxWidth, 1);
                // Centres the box under the finger: x = 500 in that view gives (500 − 45) / 910 ×
                // 100 = 50. range is at least 1, so a zero-size view does not divide by zero.
                setCurrentProgress((event.getX() - boxWidth / 2) / range * 100);
                if (mSeekListener != null) {
                    // Reports the clamped value, not the raw one.
                    mSeekListener.onVideoSeeked(mCurrentProgress);
                }
                // Taking ACTION_DOWN is what lets the moves and the release of the same gesture
                // arrive here.
                return true;
            default:
                return false;
        }
    }
}
