/*
 * Overlays animated white blobs, like falling snow, on the input image. onDraw converts elapsed
 * time into a phase in mOffset, and bindShaderValues uploads it with the fixed mMix. The shader
 * then mixes each pixel toward white by a cellular noise value.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * 下雪效果
 */
public class SnowRender extends FilterRender {

    private int mMixHandle;
    private final String UNIFORM_MIX = "sliderValue";

    /**
     * Noise cells per image side. The shader scales uv by this value, so 10 gives a 10×10 grid of
     * blobs.
     */
    private float mMix = 10f;

    private float mOffset;
    private int mOffsetHandler;
    private String UNIFORM_OFFSET = "offset";

    private long mStartTime;

    public SnowRender() {
        // simplegridnoise finds the distance to the nearest of nine feature points, one per
        // neighbouring cell, each circling inside its cell as T grows. blobnoise maps a distance
        // of 0 to 1 and a distance of 0.5 or more to 0 through a cosine, then raises the result to
        // the 5th power to sharpen the blob edge. main calls blobnoise directly, and its result
        // val is the amount of white mixed in.
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float offset;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform lowp float sliderValue;\n" +
                "#define pi 3.1415926\n" +
                "float T;\n" +
             "// iq's hash function from https://www.shadertoy.com/view/MslGD8\n" +
                "vec2 hash( vec2 p ) { p=vec2(dot(p,vec2(127.1,311.7)),dot(p,vec2(269.5,183.3))); return fract(sin(p)*18.5453); }\n"+
             "float simplegridnoise(vec2 v)\n"+
             "{\n"+
             "    float s = 1. / 256.;\n"+
             "    vec2 fl = floor(v), fr = fract(v);\n"+
             "    float mindist = 1e9;\n"+
             "    for(int y = -1; y <= 1; y++)\n"+
             "        for(int x = -1; x <= 1; x++)\n"+
             "        {\n"+
              "            vec2 offset = vec2(x, y);\n"+
              "            vec2 pos = .5 + .5 * cos(2. * pi * (T*.1 + hash(fl+offset)) + vec2(0,1.6));\n"+
              "            mindist = min(mindist, length(pos+offset -fr));\n"+
             "        }\n"+
             "    \n"+
             "    return mindist;\n"+
             "}\n\n"+

             "float blobnoise(vec2 v, float s)\n"+
             "{\n"+
             "    return pow(.5 + .5 * cos(pi * clamp(simplegridnoise(v)*2., 0., 1.)), s);\n"+
             "}\n\n"+

             "float fractalblobnoise(vec2 v, float s)\n"+
             "{\n"+
             "    float val = 0.;\n"+
             "    const float n = 4.;\n"+
             "    for(float i = 0.; i < n; i++)\n"+
             "        //val += 1.0 / (i + 1.0) * blobnoise((i + 1.0) * v + vec2(0.0, iTime * 1.0), s);\n"+
             "    \tval += pow(0.5, i+1.) * blobnoise(exp2(i) * v + vec2(0, T), s);\n"+
             "\n"+
             "    return val;\n"+
             "}\n\n"+

             "void main()\n"+
             "{\n"+
             " T = offset;\n"+
             "    lowp vec2 iResolution = vec2(1.0,1.0);\n"+
             "    lowp vec2 uv = textureCoordinate.xy / iResolution.xy;\n"+
             "    vec2 r = vec2(1.0, iResolution.y / iResolution.x);\n"+
             "    float val = blobnoise(r * uv * sliderValue, 5.0);\n"+
             "    gl_FragColor = mix(texture2D(inputImageTexture, uv), vec4(1.0), vec4(val));\n"+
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
        // The origin restarts once more than 20 s have passed, so the offset drops from about 94.2
        // back to near 0.
        float timeRange = 20000f;
        long currentTimeMillis  =  (System.currentTimeMillis() - mStartTime);
        if (currentTimeMillis > timeRange) {
            mStartTime = System.currentTimeMillis();
        }

        // Seconds × 2π × 0.75 gives about 4.71 per second. The shader's cos(2π(T·0.1 + hash)) then
        // completes one turn every 10 / 4.71 ≈ 2.1 s.
        float offsetValue = (float) currentTimeMillis / 1000 *2*3.14159f * 0.75f;
        mOffset = offsetValue;

    }

}
