package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Reflections ("mirror 3-1" to "3-5"), chosen by style: 1 the right half onto the left, 2 the
 * top half onto the bottom, 3 the bottom half onto the top, 4 one quarter reflected four ways
 * round the centre, 5 three columns whose outer ones reflect the middle one. Other values pass
 * the frame through.
 */
public class GPUImageMirrorFilter extends FilterRender {

    private int mStyleHandle;
    private int mStyle;

    public GPUImageMirrorFilter(int style) {
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform int mirrorStyle;\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    if (mirrorStyle == 1) {\n" +
                "        uv.x = max(uv.x, 1.0 - uv.x);\n" +
                "    } else if (mirrorStyle == 2) {\n" +
                "        uv.y = max(uv.y, 1.0 - uv.y);\n" +
                "    } else if (mirrorStyle == 3) {\n" +
                "        uv.y = min(uv.y, 1.0 - uv.y);\n" +
                "    } else if (mirrorStyle == 4) {\n" +
                "        uv = 0.5 - abs(uv - 0.5);\n" +
                "    } else if (mirrorStyle == 5) {\n" +
                "        float x = uv.x * 3.0;\n" +
                "        if (x < 1.0) {\n" +
                "            uv.x = (2.0 - x) / 3.0;\n" +
                "        } else if (x > 2.0) {\n" +
                "            uv.x = (4.0 - x) / 3.0;\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                "}");
        mStyle = style;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mStyleHandle = GLES20.glGetUniformLocation(mProgramHandle, "mirrorStyle");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1i(mStyleHandle, mStyle);
    }
}
