/*
 * A favorited book as Gson reads it: a favorite record id, the date string it was added and the
 * full Book under the key book. It is Serializable so it can be passed between components.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.book.Book;

import java.io.Serializable;

@SuppressWarnings("unused")
public class FavoriteBook implements Serializable {
    @SerializedName("fid")
    private String fid;  // 收藏id

    /**
     * Kept as the raw string from the JSON, with no date parsing done here.
     */
    @SerializedName("favorite_date")
    private String favoriteDate;

    @SerializedName("book")
    private Book book;

    public FavoriteBook(String fid, String favoriteDate, Book book) {
        this.fid = fid;
        this.favoriteDate = favoriteDate;
        this.book = book;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFavoriteDate() {
        return favoriteDate;
    }

    public void setFavoriteDate(String favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }
}
