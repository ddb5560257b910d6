/*
 * Gson model for a response that holds a language code and one page of Book results under the keys
 * lang and books. The constructor and setters let code build or change it without parsing JSON.
 */
package com.solvimex.cwdb.entity.book;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

@SuppressWarnings("unused")
public class BookSetWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("books")
    PaginationResult<Book> books;

    public BookSetWrapper(String lang, PaginationResult<Book> books) {
        this.lang = lang;
        this.books = books;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<Book> getBooks() {
        return books;
    }

    public void setBooks(PaginationResult<Book> books) {
        this.books = books;
    }
}
