/*
 * Gson-mapped author details nested inside a Comment, read-only after deserialization since only
 * getters exist.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentBy implements Serializable {
    @SerializedName("userName")
    @Expose
    private String userName;
    /**
     * Image location exactly as given by the JSON; nothing here checks it.
     */
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    public String getUserName() {
        return userName;
    }


    public String getImageUrl() {
        return imageUrl;
    }
}
