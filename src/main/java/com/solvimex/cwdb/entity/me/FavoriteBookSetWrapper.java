/*
 * Gson model for one page of favorited books plus the response language, read from the keys lang
 * and favorite_books. Each page entry is a FavoriteBook, so the favorite id and date travel with
 * each Book.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

public class FavoriteBookSetWrapper {
    @SerializedName("lang")
    String lang;

    @SerializedName("favorite_books")
    PaginationResult<FavoriteBook> favoriteBooks;

    public FavoriteBookSetWrapper(String lang, PaginationResult<FavoriteBook> favoriteBooks) {
        this.lang = lang;
        this.favoriteBooks = favoriteBooks;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<FavoriteBook> getFavoriteBooks() {
        return favoriteBooks;
    }

    public void setFavoriteBooks(PaginationResult<FavoriteBook> favoriteBooks) {
        this.favoriteBooks = favoriteBooks;
    }
}
