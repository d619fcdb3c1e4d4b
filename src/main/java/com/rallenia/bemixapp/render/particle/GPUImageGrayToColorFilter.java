/*
 * Sweeps colour across a gray frame on a 4-second loop. onDraw keeps seconds since construction in
 * mOffset. initShaderHandles locates the offset and style uniforms, and bindShaderValues sets them
 * before each draw, style as an int. Pixels whose place lies behind the moving front show their
 * colour, those ahead show gray, with a soft band 0.2 wide between them.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Gray to colour: every 4 seconds colour spreads over the gray frame, from the left edge (style 0)
 * or from the centre (other styles).
 */
public class GPUImageGrayToColorFilter extends FilterRender {

    private float mOffset;
    private int mOffsetHandler;
    private int mStyleHandle;
    private int mStyle;
    private long mStartTime;

    public GPUImageGrayToColorFilter(int style) {
        // The front runs from −0.2 to 1.2, so each loop starts fully gray (at −0.2 smoothstep
        // gives 1 for every place ≥ 0) and ends fully coloured. Style 0 uses x; others use
        // distance from the centre × 1.4, about 0.99 at a corner. At t = 2 the front is 0.5, so x
        // = 0.3 is coloured and x = 0.7 gray.
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float offset;\n" +
                "uniform int style;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    float front = fract(offset / 4.0) * 1.4 - 0.2;\n" +
                "    float place = style == 0 ? textureCoordinate.x : distance(textureCoordinate, vec2(0.5)) * 1.4;\n" +
                "    float amount = 1.0 - smoothstep(front - 0.1, front + 0.1, place);\n" +
                "    gl_FragColor = vec4(mix(vec3(gray), color.rgb, amount), color.a);\n" +
                "}");
        mStyle = style;
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mOffsetHandler = GLES20.glGetUniformLocation(mProgramHandle, "offset");
        mStyleHandle = GLES20.glGetUniformLocation(mProgramHandle, "style");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1f(mOffsetHandler, mOffset);
        GLES20.glUniform1i(mStyleHandle, mStyle);
    }

    /**
     * The offset is the seconds since the filter was made.
     */
    @Override
    protected void onDraw() {
        super.onDraw();
        // After 4 s the fract in the shader wraps, and the frame snaps back to gray.
        mOffset = (System.currentTimeMillis() - mStartTime) / 1000f;
    }
}
