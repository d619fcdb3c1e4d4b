/*
 * Gson-mapped trending hashtag with a name and a boxed Integer view count. It is nested in
 * Trending and is Serializable so it can be serialized along with it.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrendHashTag implements Serializable {
    @SerializedName("name")
    @Expose

    private String name;
    @SerializedName("views")
    @Expose

    private Integer views;

    public String getName() {
        return name;
    }

    public Integer getViews() {
        return views;
    }


}
