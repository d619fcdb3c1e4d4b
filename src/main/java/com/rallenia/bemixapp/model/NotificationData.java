/*
 * One page of Notification rows with totalRecords and pageSize, produced by Gson. The page itself
 * is not Serializable, although each Notification is.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotificationData {
    @SerializedName("totalRecords")
    @Expose
    private Integer totalRecords;
    @SerializedName("pageSize")
    @Expose
    private Integer pageSize;
    /**
     * Null, not empty, when the rows key is missing.
     */
    @SerializedName("rows")
    @Expose
    private ArrayList<Notification> rows = null;

    public ArrayList<Notification> getRows() {
        return rows;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

}
