/*
 * A book review as Gson reads it from JSON: rid identifies it, bid the book and uid the reviewing
 * user, while title, content, rating and date make up its body. MyReview.edit copies those four
 * body fields from one of these. Serializable lets it travel in a Bundle.
 */
package com.solvimex.cwdb.entity.review;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A review of a book. reviewer is the reviewer's display name.
 */
@SuppressWarnings("unused")
public class Review implements Serializable {

    @SerializedName("rid")
    private int rid;
    @SerializedName("bid")
    private int bid;
    @SerializedName("uid")
    private int uid;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    /**
     * rating is an int, so a reply without it gives 0 rather than null.
     */
    @SerializedName("rating")
    private int rating;
    /**
     * date stays the server's string, and MyReview.edit copies it unparsed.
     */
    @SerializedName("date")
    private String date;
    @SerializedName("reviewer")
    private String reviewer;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
