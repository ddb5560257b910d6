package com.solvimex.cwdb.entity.user;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body pairing the "lang" code with one user under "user".
 */
@SuppressWarnings("unused")
public class UserWrapper {

    @SerializedName("lang")
    private String lang;
    @SerializedName("user")
    private User user;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
