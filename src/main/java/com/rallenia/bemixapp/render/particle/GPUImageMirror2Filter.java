/*
 * Splits the frame into repeated tiles of the image's central region, and picks the layout from an
 * integer style fixed at construction. The constructor installs a fragment shader that rewrites
 * each texture coordinate before sampling. initShaderHandles looks up the location of its
 * mirrorsyle uniform once the program exists, and bindShaderValues uploads the stored style
 * through that location. Each tile is a shifted copy rather than a flipped one, so neighbouring
 * tiles look identical.
 */
package com.rallenia.bemixapp.render.particle;

import android.opengl.GLES20;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * 镜像滤镜，按 mirrorsyle 选择不同的分屏镜像方式
 */

public class GPUImageMirror2Filter extends FilterRender {

    /**
     * Location of the mirrorsyle uniform. glGetUniformLocation yields -1 if the linked program has
     * no such active uniform, and GL ignores uploads to -1.
     */
    private int mMixHandle;
    /**
     * Layout selector uploaded as mirrorsyle. Values 1 to 6 each pick a layout; any other value
     * matches no branch in the shader, so coordinates stay untouched and the image passes through
     * unchanged.
     */
    private int mMirrorStyle;

    /**
     * Takes the layout number once; nothing in this class changes it afterwards.
     */
    public GPUImageMirror2Filter(int style) {
        // Each branch moves a coordinate toward the centre by one band width. Style 1: x=0.1
        // samples 0.35 and x=0.6 also samples 0.35, so both halves show x 0.25–0.75; style 2 does
        // the same on y. Style 3 keeps the middle third and shifts the outer thirds by 0.33, so
        // y=0.1 samples 0.43. Style 4 shifts each quadrant by 0.25 on both axes, giving a 2×2 grid
        // of the central square. Style 5 is a 3×3 grid of the central ninth. Style 6 uses thirds
        // on x, but on y maps 0–0.25 to 0.25–0.5, leaves 0.25–0.5 alone and maps the top half to
        // 0.25–0.75, so its rows differ in height.
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +

                "varying vec2 textureCoordinate;\n" +
                "uniform int mirrorsyle;\n" +

                "void main()\n" +
                "{\n" +
                "vec2 texture = textureCoordinate;\n" +
                "lowp float half_change_X = 0.5;\n" +
                "if (mirrorsyle == 1)\n" +
                "{\n" +
                "if (texture.x > 0.5)\n" +
                "{\n" +
                "texture.x = texture.x - 0.25;\n" +
                "}\n" +
                "else\n{\n" +
                "texture.x = texture.x + 0.25;\n" +
                "}\n" +
                "} \n" +
                "else if (mirrorsyle == 2)\n" +
                "{\n" +
                 "if (texture.y > 0.5)\n" +
                 "{\n" +

                "texture.y = texture.y - 0.25;\n" +
                "}\n" +
                 "else{\n" +
                 "texture.y = texture.y + 0.25;\n" +
                 "}\n" +
                "}\n else if (mirrorsyle == 3){\n" +
                    "if (texture.y > 0.66){\n" +
                        "texture.y = texture.y - 0.33;\n"+
                    "}else if (texture.y >0.33){}else{\n" +
                        "texture.y = texture.y + 0.33;\n"+
                    "}\n"+
                "} else if (mirrorsyle == 4){\n"+
                    "if (texture.x <= 0.5 && texture.y <= 0.5){\n" +
                        "texture.x = texture.x + 0.25 ;\n"+
                        "texture.y = texture.y + 0.25 ;\n"+
                    "}else if (texture.y > 0.5 && texture.x <= 0.5 ){\n"+
                        "texture.x = texture.x + 0.25 ;\n"+
                        "texture.y = texture.y - 0.25 ;\n"+
                    "}else if (texture.y > 0.5 && texture.x > 0.5){\n" +
                        "texture.x = texture.x - 0.25 ;\n"+
                        "texture.y = texture.y - 0.25 ;\n"+
                    "}else{texture.x = texture.x - 0.25 ;\n"+
                        "texture.y = texture.y + 0.25 ;\n"+
                    "}\n" +
                    "} else if (mirrorsyle == 5) {\n" +
                    "if (texture.x > 0.66) {\n" +
                        "texture.x = texture.x - 0.33;\n" +
                        "if(texture.y > 0.66){texture.y = texture.y - 0.33;\n" +
                    "}else if(texture.y<=0.33){\n" +
                        "texture.y = texture.y + 0.33;\n" +
                    "}}else if (texture.x > 0.33) {\n" +
                            "if(texture.y > 0.66){\n" +
                            "texture.y = texture.y - 0.33;\n" +
                            "}else if(texture.y<=0.33){\n" +
                            "texture.y = texture.y + 0.33;\n" +
                            "}\n" +
                            "}else{\n" +
                            "texture.x = texture.x + 0.33;\n" +
                            "if(texture.y > 0.66){\n" +
                            "texture.y = texture.y - 0.33;\n" +
                            "}else if(texture.y<=0.33){\n" +
                            "texture.y = texture.y + 0.33;\n" +
                            "}}}else if (mirrorsyle == 6) {\n" +
                    "if (texture.x > 0.66) {\n" +
                    "texture.x = texture.x - 0.33;\n" +
                    "if(texture.y > 0.5){texture.y = texture.y - 0.25;\n" +
                    "}else if(texture.y<=0.25){\n" +
                    "texture.y = texture.y + 0.25;\n" +
                    "}}else if (texture.x > 0.33) {\n" +
                    "if(texture.y > 0.5){\n" +
                    "texture.y = texture.y - 0.25;\n" +
                    "}else if(texture.y<=0.25){\n" +
                    "texture.y = texture.y + 0.25;\n" +
                    "}\n" +
                    "}else{\n" +
                    "texture.x = texture.x + 0.33;\n" +
                    "if(texture.y > 0.5){\n" +
                    "texture.y = texture.y - 0.25;\n" +
                    "}else if(texture.y<=0.25){\n" +
                    "texture.y = texture.y + 0.25;\n" +
                    "}}}" +
                 "gl_FragColor = texture2D(inputImageTexture, texture);\n" +
                "}"
        );

        mMirrorStyle = style;

    }

    /**
     * Needs the linked program in mProgramHandle, which is why the lookup happens here and not in
     * the constructor.
     */
    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // 获取片段着色器中的变量句柄
        mMixHandle = GLES20.glGetUniformLocation(mProgramHandle, "mirrorsyle");
    }

    /**
     * Sends the style each time values are bound, so the uniform holds it whenever this program
     * draws.
     */
    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        // 替换片段着色器中的变量值
        GLES20.glUniform1i(mMixHandle, mMirrorStyle);
    }

}
