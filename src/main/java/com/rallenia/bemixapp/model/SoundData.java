/*
 * One page of SearchSound rows with totalRecords and pageSize counts, built by Gson; it is not
 * Serializable.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SoundData {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    /**
     * SearchSound lives in this same package, so it needs no import. The list is null if rows is
     * absent.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<SearchSound> rows = null;

    public ArrayList<SearchSound> getRows() {
        return rows;
    }


    public Integer getPageSize() {
        return pageSize;
    }


    public Integer getTotalRecords() {
        return totalRecords;
    }
}
