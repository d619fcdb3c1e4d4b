/*
 * One page of VideoFeed items with totalRecords and pageSize, mapped by Gson.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedModel {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    @SerializedName("rows")
    @Expose
    private ArrayList<VideoFeed> rows = null;

    /**
     * Returns the stored ArrayList typed as a List, so callers can still modify the shared list;
     * it is null when rows is missing.
     */
    public List<VideoFeed> getRows() {
        return rows;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }
}
