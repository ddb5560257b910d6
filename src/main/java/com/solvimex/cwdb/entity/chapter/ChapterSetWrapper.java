package com.solvimex.cwdb.entity.chapter;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Gson body pairing the "lang" code with all the chapters of a book (not paged).
 */
@SuppressWarnings("unused")
public class ChapterSetWrapper {

    @SerializedName("lang")
    private String lang;
    @SerializedName("chapters")
    private List<Chapter> chapters;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
