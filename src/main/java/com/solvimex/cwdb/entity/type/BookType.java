package com.solvimex.cwdb.entity.type;

import com.google.gson.annotations.SerializedName;

/**
 * A book type: its id and its label in the requested language.
 */
@SuppressWarnings("unused")
public class BookType {

    @SerializedName("book_type_id")
    private int bookTypeId;
    @SerializedName("value")
    private String value;

    public int getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(int bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
