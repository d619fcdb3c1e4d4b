/*
 * Animates a swaying view from elapsed time. onDraw keeps seconds since construction in mOffset,
 * and bindShaderValues passes it to the offset uniform located in initShaderHandles. The shader
 * rotates coordinates about the centre, scales and shifts them, then mixes in a second sample
 * taken at a moving ghost offset.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Drunken: the frame sways, tilts and breathes, with a shifted second image for double vision.
 */
public class DrunkenRender extends FilterRender {

    private float mOffset;
    private int mOffsetHandler;
    private long mStartTime;

    public DrunkenRender() {
        // The scale divisor 1.06 + 0.04 sin stays between 1.02 and 1.10, so the view is always
        // slightly magnified. The final mix takes 60% of the main sample and 40% of the ghost.
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "void main() {\n" +
                "    float angle = 0.06 * sin(offset * 1.3);\n" +
                "    vec2 p = mat2(cos(angle), sin(angle), -sin(angle), cos(angle)) * (textureCoordinate - 0.5);\n" +
                "    p = p / (1.06 + 0.04 * sin(offset * 0.7)) + 0.5 + vec2(0.02 * sin(offset * 1.7), 0.015 * cos(offset * 1.1));\n" +
                "    vec2 ghost = vec2(0.025 * sin(offset * 2.1), 0.01 * cos(offset * 1.6));\n" +
                "    gl_FragColor = mix(texture2D(inputImageTexture, p), texture2D(inputImageTexture, p + ghost), 0.4);\n" +
                "}");
        // The clock starts at construction, so every time-based term begins from phase zero then.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mOffsetHandler = GLES20.glGetUniformLocation(mProgramHandle, "offset");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1f(mOffsetHandler, mOffset);
    }

    /**
     * The offset is the seconds since the filter was made.
     */
    @Override
    protected void onDraw() {
        super.onDraw();
        // At 1.2 s the tilt is 0.06 × sin(1.56), about 0.06 radians, close to its largest value.
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
