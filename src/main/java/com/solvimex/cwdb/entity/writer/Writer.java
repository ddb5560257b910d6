/*
 * Gson-filled writer record, Serializable so a screen can pass it in a Bundle, as
 * EditWriterProfileVideoFragment does under "myWriter". The constructor fills only the five text
 * fields; wid, uid, avatarUrl and both video fields stay at 0 or null until Gson or a setter fills
 * them.
 */
package com.solvimex.cwdb.entity.writer;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A writer. types is a comma-separated list of writer type ids. The intro video fields are sent as
 * video_intro_url and video_intro_thumbnail_url by some endpoints, so both names are read.
 */
@SuppressWarnings("unused")
public class Writer implements Serializable {

    /**
     * wid stays 0 on a constructor-built writer until setWid or Gson fills it.
     */
    @SerializedName("wid")
    private int wid;
    @SerializedName("uid")
    private int uid;
    @SerializedName("name")
    private String name;
    @SerializedName("types")
    private String types;
    @SerializedName("affiliation")
    private String affiliation;
    @SerializedName("position")
    private String position;
    @SerializedName("summary")
    private String summary;
    @SerializedName("avatar_url")
    private String avatarUrl;
    /**
     * Gson reads either key into this field but writes it back out only as video_url; if one JSON
     * object held both keys, the value read last would be kept.
     */
    @SerializedName(value = "video_url", alternate = {"video_intro_url"})
    private String videoUrl;
    /**
     * Same pairing for the thumbnail: written out as video_thumbnail_url, read from either name.
     */
    @SerializedName(value = "video_thumbnail_url", alternate = {"video_intro_thumbnail_url"})
    private String videoThumbnailUrl;

    /**
     * Builds a writer from the five text fields; types must already be the comma-separated id
     * string, for example "1,3".
     */
    public Writer(String name, String types, String affiliation, String position, String summary) {
        this.name = name;
        this.types = types;
        this.affiliation = affiliation;
        this.position = position;
        this.summary = summary;
    }

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }
}
