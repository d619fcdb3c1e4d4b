/*
 * One page of WithdrawHistory records with totalRecords and pageSize counts, built by Gson. Unlike
 * its elements, the page is not Serializable.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WithdrawHistoryData {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    /**
     * Null rather than empty when rows is missing.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<WithdrawHistory> rows = null;

    public ArrayList<WithdrawHistory> getRows() {
        return rows;
    }


    public Integer getPageSize() {
        return pageSize;
    }


    public Integer getTotalRecords() {
        return totalRecords;
    }
}
