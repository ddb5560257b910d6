/*
 * One of the user's reviews together with the Book it is about, filled by Gson from JSON and
 * Serializable so it can ride in a Bundle. Its review fields mirror those of Review, which lets
 * edit refresh an entry from a Review.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.review.Review;
import java.io.Serializable;

/**
 * One of the signed-in user's reviews, with the book it is about.
 */
@SuppressWarnings("unused")
public class MyReview implements Serializable {

    @SerializedName("rid")
    private int rid;
    @SerializedName("bid")
    private int bid;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    /**
     * rating is an int and reads as 0 when the JSON omits it.
     */
    @SerializedName("rating")
    private int rating;
    @SerializedName("date")
    private String date;
    /**
     * book is parsed from the nested "book" object of the same JSON.
     */
    @SerializedName("book")
    private Book book;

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

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Copies what the server returned for an edited review into this one.
     */
    public void edit(Review review) {
        // Only title, content, rating and date are copied; rid, bid and book keep their values, so
        // the entry still refers to the same review and book. A null review throws
        // NullPointerException.
        this.title = review.getTitle();
        this.content = review.getContent();
        this.rating = review.getRating();
        this.date = review.getDate();
    }
}
