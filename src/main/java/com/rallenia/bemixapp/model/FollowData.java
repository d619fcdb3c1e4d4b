/*
 * Gson-mapped pair of boxed Boolean flags, friend and follow. Each is null when absent, so
 * unboxing one in a condition can throw.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FollowData implements Serializable {

    @SerializedName("friend")
    @Expose

    private Boolean friend;
    @SerializedName("follow")
    @Expose

    private Boolean follow;

    public Boolean getFriend() {
        return friend;
    }

    public Boolean getFollow() {
        return follow;
    }



}
