/*
 * Plain Gson-filled record of one event, read field by field from the JSON keys named in the
 * annotations; a key absent from the JSON leaves its field null, or 0 for eid. Serializable lets
 * an event be passed in a Bundle.
 */
package com.solvimex.cwdb.entity.event;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * An event. avatar_url is its cover image.
 */
@SuppressWarnings("unused")
public class Event implements Serializable {

    /**
     * eid is an int, so a reply without it reads as 0 rather than null.
     */
    @SerializedName("eid")
    private int eid;
    @SerializedName("title")
    private String title;
    @SerializedName("place")
    private String place;
    /**
     * time is kept as the raw string from the server; nothing here parses or formats it.
     */
    @SerializedName("time")
    private String time;
    @SerializedName("details")
    private String details;
    /**
     * web_link and avatar_url are stored as plain strings, with no URL check here.
     */
    @SerializedName("web_link")
    private String webLink;
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("summary")
    private String summary;

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
