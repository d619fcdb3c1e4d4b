/*
 * Gson-mapped user profile reused inside Notification, UserData and WithdrawHistory. It carries an
 * id, names, a user name, bio, gender, like and follower counts, an image location and two
 * relationship flags.
 */
package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Owner implements Serializable {

    /**
     * Serializable so that a profile nested in a Notification or WithdrawHistory can go through
     * Java serialization with it; every field type here is Serializable too.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("bioData")
    @Expose
    private String bioData;
    @SerializedName("gender")
    @Expose
    private String gender;
    /**
     * Counts are boxed Integers and come through as null when the JSON omits them, so default them
     * before unboxing or doing arithmetic.
     */
    @SerializedName("likes")
    @Expose
    private Integer likes;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("noOfFollowers")
    @Expose
    private Integer noOfFollowers;
    @SerializedName("noOfFollowings")
    @Expose
    private Integer noOfFollowings;
    /**
     * follow and friend are the only mutable fields; their setters let callers change them in
     * place after deserialization.
     */
    @SerializedName("follow")
    @Expose
    private Boolean follow;
    @SerializedName("friend")
    @Expose
    private Boolean friend;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getBioData() {
        return bioData;
    }

    public String getGender() {
        return gender;
    }

    public Integer getLikes() {
        return likes;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Boolean getFollow() {
        return follow;
    }

    public void setFollow(Boolean follow) {
        this.follow = follow;
    }

    public Boolean getFriend() {
        return friend;
    }

    public void setFriend(Boolean friend) {
        this.friend = friend;
    }

    public Integer getNoOfFollowers() {
        return noOfFollowers;
    }

    public Integer getNoOfFollowings() {
        return noOfFollowings;
    }
}
