/*
 * Installs a fragment shader that samples only the left half. For x above 0.5 it reads at 1 − x,
 * so x = 0.8 shows the pixel at 0.2, and the two halves meet without a jump at 0.5.
 */
package com.rallenia.bemixapp.render;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Mirror: the left half of the frame is reflected onto the right half.
 */
public class MirrorRender extends FilterRender {

    public MirrorRender() {
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    if (uv.x > 0.5) {\n" +
                "        uv.x = 1.0 - uv.x;\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                "}");
    }
}
