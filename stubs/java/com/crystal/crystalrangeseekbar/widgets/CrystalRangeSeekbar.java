// Stands in for CrystalRangeSeekbar (com.crystal.crystalrangeseekbar.widgets): a bar with two thumbs that
// pick a range of whole values between min and max. With a fixed gap both thumbs move together that far
// apart; with a gap they stay at least that far apart. Dragging reports valueChanged, letting go
// finalValue. The setters take effect on apply().
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    private float minValue, maxValue = 100, minStartValue, maxStartValue, fixGap, gap;
    private float selectedMin, selectedMax = 100;
    private int dragging;
    private float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * XML attributes reach only the View constructor, unlike the library, which reads min and max
     * values, gaps and colours from its own attributes.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public CrystalRangeSeekbar setFixGap(float fixGap) {
        this.fixGap = fixGap;
        return this;
    }

    public CrystalRangeSeekbar setGap(float gap) {
        this.gap = gap;
        return this;
    }

    /**
     * The listener is only stored here; the library's setter also reports the current values to it
     * at once.
     */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    public void apply() {
        fixGap = Math.min(fixGap, maxValue - minValue);
        gap = Math.min(gap, maxValue - minValue);
        selectedMin = clamp(minStartValue, minValue, maxValue - Math.max(gap, fixGap));
        selectedMax = maxStartValue > selectedMin ? maxStartValue : maxValue;
        if (fixGap > 0) {
            moveMin(selectedMin);
        } else {
            moveMax(selectedMax);
        }
        invalidate();
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private void moveMin(float value) {
        if (fixGap > 0) {
            selectedMin = clamp(value, minValue, maxValue - fixGap);
            selectedMax = selectedMin + fixGap;
        } else {
            selectedMin = clamp(value, minValue, selectedMax - gap);
        }
    }

    private void moveMax(float value) {
        if (fixGap > 0) {
            selectedMax = clamp(value, minValue + fixGap, maxValue);
            selectedMin = selectedMax - fixGap;
        } else {
            selectedMax = clamp(value, selectedMin + gap, maxValue);
        }
    }

    private float toX(float value) {
        float range = maxValue - minValue;
        return thumbRadius + (range <= 0 ? 0 : (value - minValue) / range * (getWidth() - 2 * thumbRadius));
    }

    private float toValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        return Math.round(minValue + (width <= 0 ? 0 : (x - thumbRadius) / width * (maxValue - minValue)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(255, 193, 7));
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(thumbRadius * 3), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing anywhere grabs the nearer thumb, with ties going to the min thumb; the
                // library starts a drag only when the press lands on a thumb.
                dragging = Math.abs(event.getX() - toX(selectedMin)) <= Math.abs(event.getX() - toX(selectedMax)) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) {
                    moveMin(toValue(event.getX()));
                } else if (dragging == 2) {
                    moveMax(toValue(event.getX()));
                }
                invalidate();
                if (changeListener != null) {
                    changeListener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (finalValueListener != null) {
                    finalValueListener.finalValue(Math.round(selectedMin), Math.round(selectedMax));
                }
                return true;
            default:
                return false;
        }
    }
}
