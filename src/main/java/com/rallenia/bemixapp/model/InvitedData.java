/*
 * Serializable Gson holder for invited entries: a total count and a rows list of InvitedList, with
 * no pageSize field, unlike the other page holders.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class InvitedData implements Serializable {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    /**
     * Null when the JSON omits rows.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<InvitedList> rows = null;

    public ArrayList<InvitedList> getRows() {
        return rows;
    }


    public Integer getTotalRecords() {
        return totalRecords;
    }

}
