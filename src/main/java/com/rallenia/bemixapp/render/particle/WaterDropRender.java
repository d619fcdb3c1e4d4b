/*
 * Ripples the image with circular waves that spread from the corner at texture coordinate (1, 1).
 * onDraw turns elapsed time into a phase in mOffset, and bindShaderValues uploads it with the
 * fixed mMix. The shader pushes each lookup along the line to that corner by a wave height that
 * depends on the distance.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * 水波纹滤镜效果
 */
public class WaterDropRender extends FilterRender {

    private int mMixHandle;
    private final String UNIFORM_MIX = "sliderValue";

    /**
     * Wave amplitude scale. At 0.5, (sin + 1) × 0.5 spans 0 to 1; the shader then subtracts 0.3
     * and cubes the result, giving heights from −0.027 to 0.343.
     */
    private float mMix = 0.5f;

    private float mOffset;
    private int mOffsetHandler;
    private String UNIFORM_OFFSET = "offset";

    private long mStartTime;

    public WaterDropRender() {
        // scene returns genWave1, the only wave reaching the output. Dividing the displacement by
        // 1 + 5 × distance weakens waves far from the origin: at distance 1 the height is divided
        // by 6.
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "const float PI = 3.14159265359;\n" +
                "#define time (-offset*5.0)\n" +
                "const vec3 eps = vec3(0.01, 0.0, 0.0);\n" +
                "vec2 iMouse = vec2(1.0,1.0);\n" +
                "uniform lowp float sliderValue;\n" +

                "float genWave1(float len)\n" +
                "{\n" +
                "float wave = sin(8.0 * PI * len + time);\n" +
                "wave = (wave + 1.0) * sliderValue; // <0 ; 1>\n" +
                "wave -= 0.3;\n" +
                "wave *= wave * wave;\n" +
                "return wave;\n" +
                "}\n\n" +

                "float genWave2(float len)\n" +
                "{\n" +
                "float wave = sin(7.0 * PI * len + time);\n" +
                "float wavePow = 1.0 - pow(abs(wave*1.1), 0.8);\n" +
                "wave = wavePow * wave; \n" +
                "return wave;\n" +
                "}\n\n" +

                "float scene(float len)\n" +
                "{\n" +
                "// you can select type of waves\n" +
                "return genWave1(len);\n" +
                "}\n\n" +

                "vec2 normal(float len) \n" +
                "{\n" +
                "float tg = (scene(len + eps.x) - scene(len)) / eps.x;\n" +
                "return normalize(vec2(-tg, 1.0));\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "lowp vec2 iResolution = vec2( 1.0,1.0);\n" +
                "vec2 uv = textureCoordinate.xy / iResolution.xy;\n" +
                "vec2 so = iMouse.xy / iResolution.xy;\n" +
                "vec2 pos2 = vec2(uv - so);   //wave origin\n" +
                "vec2 pos2n = normalize(pos2);\n" +
                "float len = length(pos2);\n" +
                "float wave = scene(len); \n" +
                "vec2 uv2 = -pos2n * wave/(1.0 + 5.0 * len);\n" +
                "gl_FragColor = vec4(texture2D(inputImageTexture, uv + uv2));\n" +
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
        // Elapsed milliseconds since the origin; once they exceed 20000 the origin restarts.
        long currentTimeMillis  = (System.currentTimeMillis() - mStartTime);
        float timeRange = 20000f;
        if (currentTimeMillis > timeRange) {
            mStartTime = System.currentTimeMillis();
        }

        // Seconds × 2π × 0.75 gives about 4.71 per second. The shader's time = −5 × offset makes
        // sin(8π·len + time) move outward at 23.56 / (8π) ≈ 0.94 texture units per second.
        float offsetValue = currentTimeMillis / 1000f * 2 * 3.14159f * 0.75f;
        mOffset = offsetValue;

    }

}
