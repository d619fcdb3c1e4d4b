/*
 * Three-method callback in which every method receives a filter id paired with a FilterRender.
 */
package com.rallenia.bemixapp.interfaces;

import cn.garlavik.ezfilter.core.FilterRender;

public interface ItemfilterclickInterface {
    void onfilterClick(int filterId, FilterRender filterRender);

    void onEffectSelect(int filterId, FilterRender filterRender);

    void oneffctDeselect(int filterId, FilterRender filterRender);
}
