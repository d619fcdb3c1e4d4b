/*
 * Holds one sent invitation as Gson reads it, with a getter and setter for each field, so an entry
 * can also be built or edited in code. Serializable lets it be written with Java serialization.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One sent invitation. id is the invite's uuid; createdAt is epoch milliseconds.
 */
public class InvitedList implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("mobileNo")
    @Expose
    private String mobileNo;
    /**
     * coin arrives and stays a string, so any arithmetic on it needs parsing by the caller.
     */
    @SerializedName("coin")
    @Expose
    private String coin;
    /**
     * A primitive long, so a missing createdAt reads as 0, the epoch, rather than as absent.
     */
    @SerializedName("createdAt")
    @Expose
    private long createdAt;
    /**
     * Boxed, so a missing version reads as null, and a caller that unboxes it without a check
     * throws.
     */
    @SerializedName("version")
    @Expose
    private Integer version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
