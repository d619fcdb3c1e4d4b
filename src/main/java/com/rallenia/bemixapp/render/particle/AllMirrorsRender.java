/*
 * Passes the copy count to its shader as a float uniform. The uniform is looked up once the
 * program exists and set before each draw.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * The whole frame repeated count x count times, every other copy mirrored, so neighbours meet
 * like reflections.
 */
public class AllMirrorsRender extends FilterRender {

    private int mCountHandle;
    private float mCount;

    public AllMirrorsRender(int count) {
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float count;\n" +
                "void main() {\n" +
                "    vec2 cell = textureCoordinate * count;\n" +
                "    vec2 uv = fract(cell);\n" +
                "    uv = mix(uv, 1.0 - uv, mod(floor(cell), 2.0));\n" +
                "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                "}");
        // Counts below 1 become 1, which draws the frame once, unmirrored. With count 3, cell =
        // coord × 3, and the middle column (floor 1) is flipped while the outer columns (floor 0
        // and 2) are not.
        mCount = Math.max(1, count);
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // mProgramHandle is valid only after super.initShaderHandles(), so the lookup comes after
        // it. A name the shader lacks gives −1, which later glUniform calls ignore.
        mCountHandle = GLES20.glGetUniformLocation(mProgramHandle, "count");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1f(mCountHandle, mCount);
    }
}
