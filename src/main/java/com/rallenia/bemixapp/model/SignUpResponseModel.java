package com.rallenia.bemixapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The new account returned by sign-up: the user's profile fields and the email. It carries no token.
 */
public class SignUpResponseModel extends Owner {
    @SerializedName("email")
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }
}
