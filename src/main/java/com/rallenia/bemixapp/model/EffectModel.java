/*
 * Gson-mapped page of EffectRowModel rows with its page number and page size. It is the only page
 * holder here with a rows setter, so callers can replace the deserialized list.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EffectModel {

    @SerializedName("page")
    @Expose
    private Integer page;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    @SerializedName("rows")
    @Expose
    private List<EffectRowModel> rows = null;

    public List<EffectRowModel> getRows() {
        return rows;
    }


    /**
     * Stores the given list reference itself without copying, so later changes to the passed list
     * show through getRows.
     */
    public void setRows(List<EffectRowModel> rows) {
        this.rows = rows;
    }


    public Integer getPage() {
        return page;
    }


    public Integer getPageSize() {
        return pageSize;
    }

}
