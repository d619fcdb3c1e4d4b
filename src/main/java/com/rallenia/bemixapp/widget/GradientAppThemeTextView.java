package com.rallenia.bemixapp.widget;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView whose text is painted with a left-to-right gradient. changeGradient(-1, -1) gives
 * plain white text.
 */
public class GradientAppThemeTextView extends AppCompatTextView {

    private int mStartColor;
    private int mEndColor;

    public GradientAppThemeTextView(Context context) {
        super(context);
    }

    public GradientAppThemeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeGradient(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
        applyGradient();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getPaint().getShader() != null) {
            applyGradient();
        }
    }

    private void applyGradient() {
        // Before layout the width is 0, so the text's own width spans the gradient.
        float width = getWidth() > 0 ? getWidth() : getPaint().measureText(getText().toString());
        getPaint().setShader(new LinearGradient(0, 0, Math.max(width, 1), 0, mStartColor, mEndColor, Shader.TileMode.CLAMP));
    }
}
