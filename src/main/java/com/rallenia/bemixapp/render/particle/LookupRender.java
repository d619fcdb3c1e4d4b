package com.rallenia.bemixapp.render.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Colour lookup table. The table image holds tiles x tiles tiles of levels x levels pixels: the
 * tile index is the blue level (column = index % tiles, row = index / tiles, from the top left),
 * and inside a tile x is the red level and y the green level. Blue between two levels mixes the
 * two tiles. A table that cannot be decoded leaves the frame unchanged.
 */
public class LookupRender extends FilterRender {

    private final Bitmap mLookupBitmap;
    private final float mLevels;
    private final float mTiles;
    private int mLookupTexture;
    private int mLookupHandle;
    private int mLevelsHandle;
    private int mTilesHandle;

    /**
     * A downloaded 512x512 table: 64 levels, 8x8 tiles.
     */
    public LookupRender(Context context, String lutImageFilePath) {
        this(BitmapFactory.decodeFile(lutImageFilePath), 64, 8);
    }

    protected LookupRender(Bitmap lookupBitmap, int levels, int tiles) {
        mLookupBitmap = lookupBitmap;
        mLevels = levels;
        mTiles = tiles;
        if (lookupBitmap == null) {
            return;
        }
        setFragmentShader("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D lookupTexture;\n" +
                "uniform float levels;\n" +
                "uniform float tiles;\n" +
                "varying vec2 textureCoordinate;\n" +
                "vec2 tablePosition(float index, vec2 redGreen) {\n" +
                "    float row = floor((index + 0.5) / tiles);\n" +
                "    vec2 tile = vec2(index - row * tiles, row);\n" +
                "    return (tile * levels + 0.5 + redGreen * (levels - 1.0)) / (tiles * levels);\n" +
                "}\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float blue = color.b * (levels - 1.0);\n" +
                "    vec3 low = texture2D(lookupTexture, tablePosition(floor(blue), color.rg)).rgb;\n" +
                "    vec3 high = texture2D(lookupTexture, tablePosition(ceil(blue), color.rg)).rgb;\n" +
                "    gl_FragColor = vec4(mix(low, high, fract(blue)), color.a);\n" +
                "}");
    }

    /**
     * Decodes a drawable at its own size (the tables sit in drawable-nodpi); null when missing.
     */
    protected static Bitmap decodeResource(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try {
            return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        if (mLookupBitmap == null) {
            return;
        }
        mLookupHandle = GLES20.glGetUniformLocation(mProgramHandle, "lookupTexture");
        mLevelsHandle = GLES20.glGetUniformLocation(mProgramHandle, "levels");
        mTilesHandle = GLES20.glGetUniformLocation(mProgramHandle, "tiles");
        mLookupTexture = createTexture(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mLookupBitmap, 0);
    }

    @Override
    protected void bindShaderValues() {
        super.bindShaderValues();
        if (mLookupBitmap == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
        GLES20.glUniform1i(mLookupHandle, 1);
        GLES20.glUniform1f(mLevelsHandle, mLevels);
        GLES20.glUniform1f(mTilesHandle, mTiles);
    }
}
