/*
 * Draws a bar that widens from the centre to both edges and fades as it goes, driven by a
 * repeating 0-to-1 animator whose value is kept in mFraction.
 */
package com.rallenia.bemixapp.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The buffering line of a feed video: from the centre it grows outward to both edges, then
 * starts again, until stopAnimation() hides it.
 */
public class SymmetricProgressBar extends View {

    private static final long CYCLE_MS = 800;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mFraction;

    public SymmetricProgressBar(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    public SymmetricProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void startAnimation() {
        setVisibility(VISIBLE);
        // A running animator is kept, so a repeated call only makes the view visible.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(CYCLE_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopAnimation() {
        if (mAnimator != null) {
            // Cancelling before dropping the reference stops further update callbacks and redraws.
            mAnimator.cancel();
            mAnimator = null;
        }
        mFraction = 0f;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Also stops the endless animator when the view leaves the window.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        // Width 400 at fraction 0.5 gives a bar from 100 to 300 at alpha 165, falling to alpha 76
        // at fraction 1.
        float half = centre * mFraction;
        mPaint.setAlpha((int) (255 * (1f - mFraction * 0.7f)));
        canvas.drawRect(centre - half, 0, centre + half, getHeight(), mPaint);
    }
}
