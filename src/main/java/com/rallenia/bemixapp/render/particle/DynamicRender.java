/*
 * Pulses the frame once a second from elapsed time. onDraw stores seconds since construction in
 * mOffset, and bindShaderValues passes it to the offset uniform found in initShaderHandles. The
 * shader zooms in and splits red from blue by the same beat value. It writes alpha as 1.0.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Dynamic: once a second the frame punches in on a beat, splitting red and blue apart.
 */
public class DynamicRender extends FilterRender {

    private float mOffset;
    private int mOffsetHandler;
    private long mStartTime;

    public DynamicRender() {
        // beat = |sin(π t)|⁸ repeats every second and peaks at t = 0.5, 1.5 and so on. At the peak
        // the zoom is 1.12 and the split is 0.02. At t = 0.25, beat = 0.707⁸ ≈ 0.0625, so the
        // frame barely moves.
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "void main() {\n" +
                "    float beat = pow(abs(sin(offset * 3.1416)), 8.0);\n" +
                "    vec2 uv = (textureCoordinate - 0.5) / (1.0 + 0.12 * beat) + 0.5;\n" +
                "    vec2 split = vec2(0.02 * beat, 0.0);\n" +
                "    gl_FragColor = vec4(texture2D(inputImageTexture, uv + split).r, texture2D(inputImageTexture, uv).g,\n" +
                "            texture2D(inputImageTexture, uv - split).b, 1.0);\n" +
                "}");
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
        // With 1500 ms elapsed the offset is 1.5, a beat peak.
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
