/*
 * Serializable page of VideoFeed items with paging counts, mapped by Gson.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MainModel implements Serializable {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    /**
     * The JSON key rows maps to a differently named field. Renaming rowsVideoFeed is harmless, but
     * changing the annotation breaks deserialization, and the field stays null if the key is
     * missing.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<VideoFeed> rowsVideoFeed = null;

    public ArrayList<VideoFeed> getRowsVideoFeed() {
        return rowsVideoFeed;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }
}
