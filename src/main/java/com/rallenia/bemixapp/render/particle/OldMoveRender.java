/*
 * Ages the video frame by frame from elapsed time. onDraw keeps seconds since construction in
 * mOffset, and bindShaderValues passes it to the offset uniform found in initShaderHandles. The
 * shader turns it into a frame number, and every random value is seeded from that number, so
 * grain, jitter, flicker and scratches stay fixed within a frame. Alpha is written as 1.0.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Old movie: sepia with grain, jitter, flicker, a vignette and a scratch now and then, changing 12
 * times a second.
 */
public class OldMoveRender extends FilterRender {

    private float mOffset;
    private int mOffsetHandler;
    private long mStartTime;

    public OldMoveRender() {
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "float rand(vec2 co) {\n" +
                "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n" +
                "}\n" +
                "void main() {\n" +
                "    float frame = floor(offset * 12.0);\n" +
                "    vec2 uv = textureCoordinate + vec2(0.0, (rand(vec2(frame, 1.0)) - 0.5) * 0.006);\n" +
                "    float gray = dot(texture2D(inputImageTexture, uv).rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    vec3 color = gray * vec3(1.07, 0.74, 0.43) + (rand(uv * 500.0 + frame) - 0.5) * 0.12;\n" +
                "    float scratch = rand(vec2(frame, 7.0));\n" +
                "    if (scratch > 0.7 && abs(textureCoordinate.x - fract(scratch * 13.7)) < 0.0015) {\n" +
                "        color += 0.3;\n" +
                "    }\n" +
                "    vec2 d = textureCoordinate - 0.5;\n" +
                "    color *= (1.0 - dot(d, d) * 1.4) * (0.92 + 0.08 * rand(vec2(frame, 3.0)));\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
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
        // The offset stays 0 until the first onDraw, so the first frames all share frame number 0.
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
