/*
 * Gson-mapped holder for one comment, made of its text, a nested CommentBy author object and a
 * creation time.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements Serializable {

    @SerializedName("comment")
    @Expose
    private String comment;
    @SerializedName("commentBy")
    @Expose
    private CommentBy commentBy;
    /**
     * Kept as the raw JSON string, so callers must parse or format the timestamp themselves.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;

    public String getComment() {
        return comment;
    }

    public CommentBy getCommentBy() {
        return commentBy;
    }


    public String getCreatedAt() {
        return createdAt;
    }
}
