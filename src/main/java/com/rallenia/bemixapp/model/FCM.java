/*
 * Holds the data map of a push message as Gson reads it, each field matched to the key of the same
 * name and marked @Expose. All six fields are strings with getters and no setters.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The data map of a push message. It travels to SplashActivity as the "mData" extra, so it is
 * Serializable.
 */
public class FCM implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("videoId")
    @Expose
    private String videoId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("userImageUrl")
    @Expose
    private String userImageUrl;

    /**
     * Each getter returns null when the message lacked that key, since Gson leaves an absent
     * object field unset.
     */
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }
}
