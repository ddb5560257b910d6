/*
 * Gson model for one page of MyReview entries plus a language code. The Java field is named
 * myReviews, but Gson reads it from the JSON key reviews. Renaming the field leaves parsing
 * unchanged, while editing the annotation breaks it.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

@SuppressWarnings("unused")
public class MyReviewSetWrapper {
    @SerializedName("lang")
    String lang;

    @SerializedName("reviews")
    PaginationResult<MyReview> myReviews;

    public MyReviewSetWrapper(String lang, PaginationResult<MyReview> myReviews) {
        this.lang = lang;
        this.myReviews = myReviews;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<MyReview> getMyReviews() {
        return myReviews;
    }

    public void setMyReviews(PaginationResult<MyReview> myReviews) {
        this.myReviews = myReviews;
    }
}
