/*
 * Draws a single ring ripple that pulses over time. onDraw stores elapsed seconds in mOffset, and
 * bindShaderValues uploads it with the fixed mMix. The shader displaces lookups radially around
 * the point sliderValue × (1, 1).
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * 波纹滤镜效果
 */
public class RippleRender1 extends FilterRender {

    private int mMixHandle;
    private final String UNIFORM_MIX = "sliderValue";

    /**
     * Ripple centre on both axes; 0.5 puts it at (0.5, 0.5).
     */
    private float mMix = 0.5f;

    private float mOffset;
    private int mOffsetHandler;
    private String UNIFORM_OFFSET = "offset";

    private long mStartTime;

    public RippleRender1() {
        // t = |sin(offset)| repeats every π seconds. The first smoothstep limits the wave to
        // distances below t, and the second fades it near the centre. The x displacement also
        // brightens the pixel: d.x = 0 adds 0.5^8 ≈ 0.004.
        setFragmentShader("precision highp float;\n" +
                "varying lowp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float offset;\n" +
                 "uniform lowp float sliderValue;\n" +
                "void main(){\n" +
                "lowp vec3 iResolution = vec3(1.0,1.0,1.0);\n" +
                "vec3  r = iResolution;\n" +
                "    vec2  a = textureCoordinate/r.y; \n" +
                "    vec2  p = a - r.xy * sliderValue / r.y;\n" +
                "    float l = length(p);\n" +
                "    float t = abs(sin(offset));\n" +
                "    vec2  d = (p/l * 9.)*sin(l*60.-offset*9.)*.01 * smoothstep(1., .4, l / t) * smoothstep(0.1, 1., l * t);\n" +
                "    gl_FragColor = texture2D(inputImageTexture, a + d) + pow(d.x * 12. + .5, 8.);\n" +

                "}" );

        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // 获取片段着色器中的变量句柄
        mOffsetHandler = GLES20.glGetUniformLocation(mProgramHandle, UNIFORM_OFFSET);

        mMixHandle = GLES20.glGetUniformLocation(mProgramHandle, UNIFORM_MIX);
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        // 替换片段着色器中的变量值
        GLES20.glUniform1f(mOffsetHandler, mOffset);

        GLES20.glUniform1f(mMixHandle, mMix);
    }

    @Override
    protected void onDraw() {
        super.onDraw();
        // Elapsed milliseconds as a float. At 20000 ms the origin restarts, and mOffset is this
        // value in seconds.
        float currentTimeMillis  = (System.currentTimeMillis() - mStartTime);
        float timeRange = 20000f;
        if (currentTimeMillis >= timeRange) {
            mStartTime = System.currentTimeMillis();
        }

        float offsetValue = currentTimeMillis / 1000;
        mOffset = offsetValue;
    }

}
