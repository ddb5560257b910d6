/*
 * Gson model for a single Review with its language code, read from lang and review. The
 * constructor and setters also let code build one directly without parsing JSON.
 */
package com.solvimex.cwdb.entity.review;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ReviewWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("review")
    Review review;

    public ReviewWrapper(String lang, Review review) {
        this.lang = lang;
        this.review = review;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }
}
