/*
 * Gson model that pairs a language code with a single Chapter, read from the JSON keys lang and
 * chapter. It carries one item rather than a paginated page.
 */
package com.solvimex.cwdb.entity.chapter;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ChapterWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("chapter")
    Chapter chapter;

    public ChapterWrapper(String lang, Chapter chapter) {
        this.lang = lang;
        this.chapter = chapter;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }
}
