/*
 * One page of Owner profiles with totalRecords and pageSize. rows is declared as a List, so Gson
 * fills it with its default implementation, an ArrayList, and it stays null when the key is
 * absent.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserData {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    @SerializedName("rows")
    @Expose
    private List<Owner> rows = null;

    public List<Owner> getRows() {
        return rows;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

}
