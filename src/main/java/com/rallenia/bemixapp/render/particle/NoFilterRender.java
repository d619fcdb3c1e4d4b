package com.rallenia.bemixapp.render.particle;

import cn.garlavik.ezfilter.core.FilterRender;

/**
 * Pass-through: the base shader draws the input unchanged.
 */
public class NoFilterRender extends FilterRender {
}
