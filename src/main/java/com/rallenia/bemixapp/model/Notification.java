/*
 * Gson-mapped notification entry that links two Owner objects, owner and user, to a VideoFeed. It
 * also holds a type string, an update time, a like count and two relationship flags.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Notification implements Serializable {
    @SerializedName("owner")
    @Expose
    private Owner owner;
    @SerializedName("user")
    @Expose
    private Owner user;
    @SerializedName("video")
    @Expose
    private VideoFeed video;
    /**
     * Free-form type string; nothing here restricts it to a fixed set of values.
     */
    @SerializedName("notificationType")
    @Expose
    private String notificationType;

    /**
     * Boxed Long, so the time may be null; its unit is not defined here.
     */
    @SerializedName("updatedAt")
    @Expose
    private Long updatedAt;

    /**
     * Declared as Object, so Gson fills it with whatever shape the JSON has, such as a String, a
     * Double, a list or a map. Callers must check the type before casting.
     */
    @SerializedName("comment")
    @Expose
    private Object comment;

    @SerializedName("likes")
    @Expose
    private Long likes;

    @SerializedName("friend")
    @Expose
    private Boolean friend;
    @SerializedName("follow")
    @Expose
    private Boolean follow;

    public String getNotificationType() {
        return notificationType;
    }

    public Object getComment() {
        return comment;
    }

    public Long getLikes() {
        return likes;
    }

    public Owner getOwner() {
        return owner;
    }

    public Owner getUser() {
        return user;
    }
    public VideoFeed getVideo() {
        return video;
    }


    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Boolean getFriend() {
        return friend;
    }

    /**
     * friend and follow are the only fields with setters, so callers can update them in place
     * after deserialization.
     */
    public void setFriend(Boolean friend) {
        this.friend = friend;
    }

    public Boolean getFollow() {
        return follow;
    }

    public void setFollow(Boolean follow) {
        this.follow = follow;
    }
}
