package com.rallenia.bemixapp.videoTrimmer.interfaces;

public interface OnHgLVideoListener {

    /**
     * The player has the video ready.
     */
    void onVideoPrepared();
}
