/*
 * Gson model for one page of Review entries and the response language, mapped from the keys lang
 * and reviews. It uses the same reviews key as the personal review page wrapper but holds Review
 * items rather than MyReview items.
 */
package com.solvimex.cwdb.entity.review;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

@SuppressWarnings("unused")
public class ReviewSetWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("reviews")
    PaginationResult<Review> reviews;

    public ReviewSetWrapper(String lang, PaginationResult<Review> reviews) {
        this.lang = lang;
        this.reviews = reviews;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<Review> getReviews() {
        return reviews;
    }

    public void setReviews(PaginationResult<Review> reviews) {
        this.reviews = reviews;
    }
}
