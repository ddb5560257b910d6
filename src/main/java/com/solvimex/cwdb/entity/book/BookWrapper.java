package com.solvimex.cwdb.entity.book;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body pairing the "lang" code with one book under "book".
 */
@SuppressWarnings("unused")
public class BookWrapper {

    @SerializedName("lang")
    private String lang;
    @SerializedName("book")
    private Book book;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }
}
