package com.rallenia.bemixapp.render.particle;

import android.content.Context;

/**
 * Colour lookup from a 512x512 drawable: 64 levels, 8x8 tiles of 64x64.
 */
public class LookupRender512 extends LookupRender {

    public LookupRender512(Context context, int drawableId) {
        super(decodeResource(context, drawableId), 64, 8);
    }
}
