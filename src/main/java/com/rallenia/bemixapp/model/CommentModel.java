/*
 * One page of comments deserialized by Gson: the rows list plus the totalRecords and pageSize
 * counts reported alongside it.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentModel implements Serializable {

    /**
     * Boxed Integer, so a missing count reads as null rather than 0, and unboxing it would throw.
     */
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    /**
     * Stays null, not empty, when the JSON lacks a rows key, so callers should null-check getRows.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<Comment> rows = null;

    public ArrayList<Comment> getRows() {
        return rows;
    }


    public Integer getPageSize() {
        return pageSize;
    }


    public Integer getTotalRecords() {
        return totalRecords;
    }
}
