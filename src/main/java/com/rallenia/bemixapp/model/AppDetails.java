package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the app-detail request. version is compared with the build's own number; title and
 * description must be present, buttonName may be null.
 */
public class AppDetails {
    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("buttonName")
    @Expose
    private String buttonName;
    @SerializedName("link")
    @Expose
    private String link;

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getLink() {
        return link;
    }
}
