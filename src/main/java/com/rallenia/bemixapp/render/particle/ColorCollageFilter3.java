package com.rallenia.bemixapp.render.particle;

import android.content.Context;

/**
 * Collage ("free style 9"): the same as ColorCollageFilter2 on a 3x3 grid.
 */
public class ColorCollageFilter3 extends ColorCollageFilter2 {

    public ColorCollageFilter3(Context context) {
        super(3);
    }
}
