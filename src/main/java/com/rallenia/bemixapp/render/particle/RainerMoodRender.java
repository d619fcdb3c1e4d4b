/*
 * Draws animated rain ripples over the input image by bending texture lookups and adding a
 * highlight. The constructor installs the shader and records a start time. initShaderHandles
 * resolves the offset and sliderValue uniform locations, onDraw turns elapsed wall-clock time into
 * seconds in mOffset, and bindShaderValues uploads mOffset and the fixed mMix. The shader scatters
 * one ripple per grid cell, sums their slopes over a 5×5 neighbourhood and uses the result as a
 * surface normal.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * 雨滴涟漪滤镜效果
 */
public class RainerMoodRender extends FilterRender {

    /**
     * Location of sliderValue, which sets the ripple cell size in the shader.
     */
    private int mMixHandle;
    private final String UNIFORM_MIX = "sliderValue";

    /**
     * Ripple density; no shown code changes it. At 0.5 the shader computes resolution = 10 × 2^(−3
     * × 0.51) ≈ 3.46, so about 3.5 cells span the image. Larger values give fewer, bigger cells.
     */
    private float mMix = 0.5f;

    /**
     * Seconds since mStartTime, from 0 to about 20. The shader only reads it through mod(offset,
     * 5.0).
     */
    private float mOffset;
    private int mOffsetHandler;
    private String UNIFORM_OFFSET = "offset";

    /**
     * Wall-clock origin for the animation, restarted every 20 s by onDraw.
     */
    private long mStartTime;

    public RainerMoodRender() {
        // For each fragment, uv scales the coordinate into cells. Each of the 25 cells around
        // floor(uv) gets a hashed ripple centre and a phase t = fract(0.3·time + hash), and its
        // ring radius grows as 3t, which is MAX_RADIUS + 1. The ring's slope comes from a central
        // difference with h = 0.001, is faded by (1 − t)², summed, and averaged over the 25 cells.
        // The image is then sampled at uv/resolution, which is back in texture space, offset by
        // intensity × normal, and a specular term 5·clamp(dot(n, light))^6 is added. intensity
        // swings between 0.01 and 0.15 as time runs.
        setFragmentShader("precision mediump float;\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "#define STEP_PRECISION highp\n" +
                "#else\n" +
                "#define STEP_PRECISION mediump\n" +
                "#endif\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float offset;\n" +
                "varying vec2 textureCoordinate;\n" +
                        "uniform lowp float sliderValue;\n" +
                        "\n" +
                        "// Maximum number of cells a ripple can cross.\n" +
                        "const lowp int MAX_RADIUS = 2;   //2\n" +
                        "\n" +
                        "// Set to 1 to hash twice. Slower, but less patterns.\n" +
                        "const lowp int DOUBLE_HASH = 1;\n" +
                        "\n" +
                        "const lowp float HASHSCALE1 = .1031;\n" +
                        "const lowp vec3  HASHSCALE3 = vec3(.0631, .0530, .0473);\n" +
                        "\n" +
                        "\n" +
                        "lowp float hash12(lowp vec2 p)\n" +
                        "{\n" +
                        "    lowp vec3 p3  = fract(vec3(p.xyx) * HASHSCALE1 );\n" +
                        "    p3 += dot(p3, p3.yzx + 19.19);\n" +
                        "    return fract((p3.x + p3.y) * p3.z);\n" +
                        "}\n" +
                        "\n" +
                        "lowp vec2 hash22(lowp vec2 p)\n" +
                        "{\n" +
                        "    lowp vec3 p3 = fract(vec3(p.xyx) * HASHSCALE3);\n" +
                        "    p3 += dot(p3, p3.yzx+19.19);\n" +
                        "    return fract((p3.xx+p3.yz)*p3.zy);\n" +
                        "}\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        " lowp vec2 U = textureCoordinate;\n" +
                        "    lowp vec2 iResolution = vec2(1.0,1.0);\n" +
                        "    lowp float tempTime = mod(offset,5.0) ;\n" +
                        "    lowp float resolution = 10. * exp2(-3.*(sliderValue+0.01));\n" +
                        "\n" +
                        "    lowp vec2 uv = textureCoordinate.xy / iResolution.y * resolution;\n" +
                        "    lowp vec2 p0 = floor(uv);\n" +
                        "\n" +
                        "\n" +
                        "    lowp vec2 circles = vec2(0.);\n" +
                        "\n" +
                        "    for (int j = -MAX_RADIUS; j <= MAX_RADIUS; ++j)\n" +
                        "    {\n" +
                        "        for (int i = -MAX_RADIUS; i <= MAX_RADIUS; ++i)\n" +
                        "        {\n" +
                        "            lowp vec2 pi = p0 + vec2(i, j);\n" +
                        "            lowp vec2 hsh;\n" +
                        "\n" +
                        "            if (DOUBLE_HASH == 1)\n" +
                        "            {\n" +
                        "                hsh = hash22(pi);\n" +
                        "            }\n" +
                        "            if (DOUBLE_HASH == 0)\n" +
                        "            {\n" +
                        "                hsh = pi;\n" +
                        "            }\n" +
                        "\n" +
                        "            lowp vec2 p = pi + hash22(hsh);\n" +
                        "\n" +
                        "            lowp float t = fract(0.3*tempTime + hash12(hsh));\n" +
                        "            lowp vec2  v = p - uv;\n" +
                        "            lowp float d = length(v) - (float(MAX_RADIUS) + 1.)*t;\n" +
                        "\n" +
                        "            STEP_PRECISION float h = 1e-3;\n" +
                        "            STEP_PRECISION float d1 = d - h;\n" +
                        "            STEP_PRECISION float d2 = d + h;\n" +
                        "            STEP_PRECISION float p1 = sin(31.*d1) * smoothstep(-0.6, -0.3, d1) * smoothstep(0., -0.3, d1);\n" +
                        "            STEP_PRECISION float p2 = sin(31.*d2) * smoothstep(-0.6, -0.3, d2) * smoothstep(0., -0.3, d2);\n" +
                        "            circles += 0.5 * normalize(v) * ((p2 - p1) / (2. * h) * (1. - t) * (1. - t));\n" +
                        "        }\n" +
                        "    }\n" +
                        "    circles /= float((MAX_RADIUS*2+1)*(MAX_RADIUS*2+1));\n" +
                        "\n" +
                        "    lowp float intensity = mix(0.01, 0.15, smoothstep(0.1, 0.6, abs(fract(0.05*tempTime + 0.5)*2.-1.)));\n" +
                        "    lowp vec3 n = vec3(circles, sqrt(1. - dot(circles, circles)));\n" +
                        "    lowp vec3 color = texture2D(inputImageTexture, uv/resolution - intensity*n.xy).rgb + 5.*pow(clamp(dot(n, normalize(vec3(1., 0.7, 0.5))), 0., 1.), 6.);\n" +
                        "    gl_FragColor = vec4(color, 1.0);\n" +
                        "\n" +
                        "}");

        // Sets the zero point before the first onDraw, so the first offset is near 0.
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Resolves both uniform locations once the program exists; a name the shader lacks gives -1.
     */
    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // 获取片段着色器中的变量句柄
        mOffsetHandler = GLES20.glGetUniformLocation(mProgramHandle, UNIFORM_OFFSET);

        mMixHandle = GLES20.glGetUniformLocation(mProgramHandle, UNIFORM_MIX);
    }

    /**
     * Uploads the latest offset stored by onDraw, together with the constant slider value.
     */
    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        // 替换片段着色器中的变量值
        GLES20.glUniform1f(mOffsetHandler, mOffset);

        GLES20.glUniform1f(mMixHandle, mMix);
    }

    /**
     * Stores elapsed seconds in mOffset. The frame that reaches 20 s still uses about 20, and the
     * origin then restarts so the next frame is near 0. Since 20 is a multiple of the shader's
     * 5-second mod, both values give a tempTime near 0.
     */
    @Override
    protected void onDraw() {
        super.onDraw();
        long currentTimeMillis = System.currentTimeMillis();
        // Milliseconds are divided by 1000 in float, so 1500 ms gives 1.5.
        float currentTimeMillis1  = (float)(currentTimeMillis - mStartTime)/1000;
        // 每 20 秒重置一次计时
        if (currentTimeMillis1 >= 20) {
            mStartTime = System.currentTimeMillis();
        }

        float offsetValue = currentTimeMillis1;
        mOffset = offsetValue;
    }

}
