package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A sound search result: a Sound with the number of videos that use it.
 */
public class SearchSound extends Sound {
    @SerializedName("videoCount")
    @Expose
    private Integer videoCount;

    public Integer getVideoCount() {
        return videoCount;
    }
}
