/*
 * Gson-mapped hashtag search hit with a name and a boxed Long view count that is null when absent;
 * TrendHashTag holds views as an Integer instead.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchHashTag implements Serializable {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("views")
    @Expose
    private Long views;

    public String getName() {
        return name;
    }


    public Long getViews() {
        return views;
    }


}
