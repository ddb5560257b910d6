/*
 * Holds a language code and a single Writer, filled by Gson from the JSON keys "lang" and
 * "writer"; the constructor and setters let the same shape be built in code.
 */
package com.solvimex.cwdb.entity.writer;

import com.google.gson.annotations.SerializedName;

public class WriterWrapper {
    @SerializedName("lang")
    String lang;

    @SerializedName("writer")
    Writer writer;

    public WriterWrapper(String lang, Writer writer) {
        this.lang = lang;
        this.writer = writer;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }
}
