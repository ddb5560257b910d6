package com.solvimex.cwdb.entity.language;


/**
 * One language the app offers: its code, its name in that language, and the name of its flag
 * drawable.
 */
@SuppressWarnings("unused")
public class Language {

    private String langCode;
    private String langName;
    private String langIconResName;

    public Language(String langCode, String langName, String langIconResName) {
        this.langCode = langCode;
        this.langName = langName;
        this.langIconResName = langIconResName;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }

    public String getLangIconResName() {
        return langIconResName;
    }

    public void setLangIconResName(String langIconResName) {
        this.langIconResName = langIconResName;
    }
}
