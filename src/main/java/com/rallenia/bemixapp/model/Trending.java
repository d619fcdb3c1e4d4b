/*
 * Gson-mapped trending entry that pairs one TrendHashTag with a list of VideoFeed items. Both are
 * null if absent from the JSON, and the class is Serializable.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Trending implements Serializable {
    @SerializedName("hashtag")
    @Expose
    private TrendHashTag hashtag;
    @SerializedName("videos")
    @Expose
    private ArrayList<VideoFeed> videos = null;

    public TrendHashTag getHashtag() {
        return hashtag;
    }

    public ArrayList<VideoFeed> getVideos() {
        return videos;
    }


}
