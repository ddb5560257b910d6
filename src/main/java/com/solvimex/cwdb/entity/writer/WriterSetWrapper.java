/*
 * Holds a language code together with one PaginationResult of writers, filled by Gson from the
 * JSON keys "lang" and "writers".
 */
package com.solvimex.cwdb.entity.writer;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

public class WriterSetWrapper {
    @SerializedName("lang")
    String lang;

    /**
     * Writers come wrapped in a PaginationResult rather than a plain list, so a caller reaches
     * them through that type, not as a List.
     */
    @SerializedName("writers")
    PaginationResult<Writer> writers;

    public WriterSetWrapper(String lang, PaginationResult<Writer> writers) {
        this.lang = lang;
        this.writers = writers;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<Writer> getWriters() {
        return writers;
    }

    public void setWriters(PaginationResult<Writer> writers) {
        this.writers = writers;
    }
}
