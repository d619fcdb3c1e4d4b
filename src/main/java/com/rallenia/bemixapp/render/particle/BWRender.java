/*
 * Turns each pixel into weighted luma, then stretches it around mid-gray by 1.4 and clamps to 0–1.
 * Gray 0.7 becomes 0.78, gray 0.2 becomes 0.08. Alpha passes through.
 */
package com.rallenia.bemixapp.render.particle;

import android.content.Context;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Black and white with a little more contrast.
 */
public class BWRender extends FilterRender {

    public BWRender(Context context) {
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    gray = clamp((gray - 0.5) * 1.4 + 0.5, 0.0, 1.0);\n" +
                "    gl_FragColor = vec4(vec3(gray), color.a);\n" +
                "}");
    }
}
