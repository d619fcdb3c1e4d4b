/*
 * Draws an endless zoom from two uniforms. offset is seconds since construction, updated in
 * onDraw; factor is the fixed ratio between nested copies. Both are located after the program is
 * built and bound before each draw. The shader scales the centred coordinates by a zoom that
 * repeats every 1/0.3 ≈ 3.3 s, then rescales each point by a whole power of factor so that it
 * lands inside one copy.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Endless: an endless zoom into copies of the frame nested inside each other, each 1/factor the
 * size of the one around it.
 */
public class EndlessRender extends FilterRender {

    private float mOffset;
    private int mOffsetHandler;
    private int mFactorHandle;
    private float mFactor;
    private long mStartTime;

    public EndlessRender(int factor) {
        // The Chebyshev edge e is moved into [1/factor, 1) by multiplying p by factor^floor(−log e
        // / log factor). With factor 2 and e = 0.3, the floor is 1 and e becomes 0.6. The max with
        // 0.0001 avoids log(0) at the exact centre.
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "uniform float factor;\n" +
                "void main() {\n" +
                "    vec2 p = (textureCoordinate - 0.5) / pow(factor, fract(offset * 0.3));\n" +
                "    float edge = max(abs(p.x), abs(p.y)) * 2.0;\n" +
                "    p *= pow(factor, floor(-log(max(edge, 0.0001)) / log(factor)));\n" +
                "    gl_FragColor = texture2D(inputImageTexture, p + 0.5);\n" +
                "}");
        // A factor below 2 is raised to 2; a factor of 1 would make log(factor) zero in the
        // shader.
        mFactor = Math.max(2, factor);
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mOffsetHandler = GLES20.glGetUniformLocation(mProgramHandle, "offset");
        mFactorHandle = GLES20.glGetUniformLocation(mProgramHandle, "factor");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1f(mOffsetHandler, mOffset);
        GLES20.glUniform1f(mFactorHandle, mFactor);
    }

    /**
     * The offset is the seconds since the filter was made.
     */
    @Override
    protected void onDraw() {
        super.onDraw();
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
