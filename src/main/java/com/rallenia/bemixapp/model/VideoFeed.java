/*
 * Holds one video as Gson reads it: identity and media URLs, the nested owner and sound, three
 * counters, the viewer's liked and following flags, and privacy. The identity, media, owner and
 * sound fields have only getters. The counters, flags and privacy also have setters, so a list
 * item can be changed in place without fetching it again.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One video of a feed or grid. Lists of it are sent as the "mTagSoundList" extra, so it is
 * Serializable. Counts are boxed Integers: a missing key gives null. privacy is "PRIVATE",
 * "FRIENDS" or public.
 */
public class VideoFeed implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("videoUrl")
    @Expose
    private String videoUrl;
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Nested objects are null when their key is absent, so results of getOwner and getSound need a
     * null check before use.
     */
    @SerializedName("owner")
    @Expose
    private Owner owner;
    @SerializedName("sound")
    @Expose
    private Sound sound;
    @SerializedName("noOfLikes")
    @Expose
    private Integer noOfLikes;
    @SerializedName("noOfComments")
    @Expose
    private Integer noOfComments;
    @SerializedName("downloads")
    @Expose
    private Integer downloads;
    /**
     * Unlike the counts, both flags are primitive, so a missing liked or following key reads as
     * false rather than null.
     */
    @SerializedName("liked")
    @Expose
    private boolean liked;
    @SerializedName("following")
    @Expose
    private boolean following;
    @SerializedName("privacy")
    @Expose
    private String privacy;

    public String getId() {
        return id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public Owner getOwner() {
        return owner;
    }

    public Sound getSound() {
        return sound;
    }

    /**
     * Unboxing this for arithmetic, such as adding one for a like, throws when the key was
     * missing.
     */
    public Integer getNoOfLikes() {
        return noOfLikes;
    }

    /**
     * Passing null puts the count back in the same state as a missing key.
     */
    public void setNoOfLikes(Integer noOfLikes) {
        this.noOfLikes = noOfLikes;
    }

    public Integer getNoOfComments() {
        return noOfComments;
    }

    public void setNoOfComments(Integer noOfComments) {
        this.noOfComments = noOfComments;
    }

    public Integer getDownloads() {
        return downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Takes the Boolean of Owner and FollowData; a null unboxes with a NullPointerException.
     */
    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }
}
