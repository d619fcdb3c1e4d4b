/*
 * Splits the frame into grid × grid cells, each showing the whole frame through fract. Each cell
 * is blended 60% toward a tinted gray whose hue comes from the cell's index. The grid size reaches
 * the shader as a float uniform bound before each draw. The protected constructor lets a subclass
 * choose another size.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Collage ("free style 4"): the frame repeated in a 2x2 grid, each copy tinted its own colour
 * taken round the colour wheel.
 */
public class ColorCollageFilter2 extends FilterRender {

    private int mGridHandle;
    private float mGrid;

    public ColorCollageFilter2() {
        this(2);
    }

    protected ColorCollageFilter2(int grid) {
        // Cells are numbered x + y × grid and divided by grid², so for grid 2 the four indices
        // give 0, 0.25, 0.5 and 0.75, each a quarter turn apart in the cosine palette.
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float grid;\n" +
                "void main() {\n" +
                "    vec2 cell = floor(textureCoordinate * grid);\n" +
                "    vec4 color = texture2D(inputImageTexture, fract(textureCoordinate * grid));\n" +
                "    float index = (cell.x + cell.y * grid) / (grid * grid);\n" +
                "    vec3 tint = 0.5 + 0.5 * cos(6.2832 * (index + vec3(0.0, 0.33, 0.67)));\n" +
                "    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    gl_FragColor = vec4(mix(color.rgb, gray * tint * 1.5, 0.6), color.a);\n" +
                "}");
        mGrid = grid;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mGridHandle = GLES20.glGetUniformLocation(mProgramHandle, "grid");
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        GLES20.glUniform1f(mGridHandle, mGrid);
    }
}
