/*
 * Gson reads the reply's "lang" code and its "types" array into a list of BookType, each an id
 * with its label in that language.
 */
package com.solvimex.cwdb.entity.type;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Response payload for the book-type list, shaped like WriterTypeSetWrapper.
 */
@SuppressWarnings("unused")
public class BookTypeSetWrapper {

    @SerializedName("lang")
    private String lang;
    /**
     * types is null, not empty, when the JSON has no types key.
     */
    @SerializedName("types")
    private List<BookType> types;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<BookType> getTypes() {
        return types;
    }

    public void setTypes(List<BookType> types) {
        this.types = types;
    }
}
