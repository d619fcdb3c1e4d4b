/*
 * Single-method callback that hands an implementer a list position together with the RenderModel
 * found there.
 */
package com.rallenia.bemixapp.interfaces;

import com.rallenia.bemixapp.model.RenderModel;

public interface EffectDownloadInterface {
    void onDownLoadEffect(int position, RenderModel renderModel);
}
