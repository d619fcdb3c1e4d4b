package com.rallenia.bemixapp.render.particle;

import android.content.Context;

/**
 * Colour lookup from a 64x64 drawable: 16 levels, 4x4 tiles of 16x16.
 */
public class LookupRender64 extends LookupRender {

    public LookupRender64(Context context, int drawableId) {
        super(decodeResource(context, drawableId), 16, 4);
    }
}
