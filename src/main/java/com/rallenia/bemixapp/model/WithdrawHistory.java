/*
 * Gson-mapped transaction record made of type and status strings, a Long creation time, a Long
 * coin amount, a joined Owner and a failure reason.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WithdrawHistory implements Serializable {

    @SerializedName("transactionType")
    @Expose
    private String transactionType;
    /**
     * createdAt and coin are boxed Longs and are null when the JSON omits them.
     */
    @SerializedName("createdAt")
    @Expose
    private Long createdAt;
    @SerializedName("coin")
    @Expose
    private Long coin;
    /**
     * joinedUser is a full Owner, so it carries every profile field, and it is null when the JSON
     * has no joinedUser.
     */
    @SerializedName("joinedUser")
    @Expose
    private Owner joinedUser;
    @SerializedName("withdrawStatus")
    @Expose
    private String withdrawStatus;
    @SerializedName("failedReason")
    @Expose
    private String failedReason;

    public Long getCoin() {
        return coin;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Owner getJoinedUser() {
        return joinedUser;
    }

    public String getWithdrawStatus() {
        return withdrawStatus;
    }

    public String getFailedReason() {
        return failedReason;
    }
}
