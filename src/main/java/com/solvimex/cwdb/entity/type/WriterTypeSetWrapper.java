/*
 * Holds a language code and a list of writer types, filled by Gson from the JSON keys "lang" and
 * "types"; TypeListManager takes the list after a successful fetch.
 */
package com.solvimex.cwdb.entity.type;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WriterTypeSetWrapper {
    @SerializedName("lang")
    String lang;

    @SerializedName("types")
    List<WriterType> types;

    public WriterTypeSetWrapper(String lang, List<WriterType> types) {
        this.lang = lang;
        this.types = types;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<WriterType> getTypes() {
        return types;
    }

    public void setTypes(List<WriterType> types) {
        this.types = types;
    }
}
