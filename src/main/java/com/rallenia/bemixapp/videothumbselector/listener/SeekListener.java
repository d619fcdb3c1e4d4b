package com.rallenia.bemixapp.videothumbselector.listener;

public interface SeekListener {

    /**
     * percentage: the selector's position on the timeline, 0 to 100.
     */
    void onVideoSeeked(double percentage);
}
