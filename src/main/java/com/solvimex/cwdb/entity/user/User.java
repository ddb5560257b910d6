/*
 * Gson-filled user record, Serializable so a screen can receive it as a Bundle argument, as
 * AccountCreateAvatarFragment reads it under "user". It also carries the session token.
 */
package com.solvimex.cwdb.entity.user;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A user account. wid is 0 when the user is not a writer; token is the bearer token of the session.
 */
@SuppressWarnings("unused")
public class User implements Serializable {

    @SerializedName("uid")
    private int uid;
    /**
     * Because an int defaults to 0, a reply without wid also reads as a non-writer.
     */
    @SerializedName("wid")
    private int wid;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    /**
     * Holding a token here does not by itself authorize requests: RetrofitClient adds the
     * Authorization header only from what TokenManager returns.
     */
    @SerializedName("token")
    private String token;
    /**
     * reg_date is kept as the server's string.
     */
    @SerializedName("reg_date")
    private String regDate;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }
}
