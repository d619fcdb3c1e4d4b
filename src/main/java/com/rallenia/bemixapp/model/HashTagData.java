/*
 * One page of SearchHashTag rows deserialized by Gson, with totalRecords and pageSize counts.
 * Unlike CommentModel it is not Serializable, so it cannot be passed as a Serializable extra as it
 * stands.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HashTagData {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    @SerializedName("rows")
    @Expose
    private ArrayList<SearchHashTag> rows = null;

    public ArrayList<SearchHashTag> getRows() {
        return rows;
    }


    public Integer getPageSize() {
        return pageSize;
    }


    public Integer getTotalRecords() {
        return totalRecords;
    }
}
