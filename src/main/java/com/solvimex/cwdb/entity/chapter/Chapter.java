/*
 * One chapter of a book as Gson reads it from JSON, with cid identifying the chapter and bid the
 * book it belongs to; ChapterSetWrapper carries a list of these. Serializable lets a chapter go
 * into a Bundle.
 */
package com.solvimex.cwdb.entity.chapter;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * One chapter of a book.
 */
@SuppressWarnings("unused")
public class Chapter implements Serializable {

    @SerializedName("cid")
    private int cid;
    @SerializedName("bid")
    private int bid;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    /**
     * content holds the chapter's text; like the other strings it stays null when the JSON lacks
     * the key.
     */
    @SerializedName("content")
    private String content;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
