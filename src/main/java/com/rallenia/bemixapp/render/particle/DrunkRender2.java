/*
 * Animates a wave distortion from elapsed time. onDraw stores the seconds since construction in
 * mOffset, and bindShaderValues hands that value to the shader's offset uniform, whose handle
 * initShaderHandles finds once the program is built. The shader bends x by a sine of y and y by a
 * cosine of x. It then samples red and blue at opposite offsets that circle at 1.5 radians per
 * second.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Drunk: the frame wobbles in slow waves, with colour fringes swinging round it.
 */
public class DrunkRender2 extends FilterRender {

    /**
     * Stays 0 until the first onDraw, so the earliest frames show the phase-zero distortion.
     */
    private float mOffset;
    private int mOffsetHandler;
    private long mStartTime;

    public DrunkRender2() {
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    uv.x += 0.015 * sin(uv.y * 12.0 + offset * 2.5);\n" +
                "    uv.y += 0.015 * cos(uv.x * 9.0 + offset * 1.8);\n" +
                "    vec2 shift = 0.01 * vec2(cos(offset * 1.5), sin(offset * 1.5));\n" +
                "    vec4 color = texture2D(inputImageTexture, uv);\n" +
                "    color.r = texture2D(inputImageTexture, uv + shift).r;\n" +
                "    color.b = texture2D(inputImageTexture, uv - shift).b;\n" +
                "    gl_FragColor = color;\n" +
                "}");
        // The clock starts at construction, not at the first draw, so a filter built well before
        // it is shown starts partway through its motion.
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
        // For example, 2500 ms elapsed gives offset 2.5, which moves the phase of the x wave by
        // 2.5 × 2.5 = 6.25 radians.
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
