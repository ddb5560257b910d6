/*
 * Gson model for one page of favorited writers and the response language, read from lang and
 * favorite_writers. Each page entry keeps its favorite id and date next to its Writer.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

@SuppressWarnings("unused")
public class FavoriteWriterSetWrapper {
    @SerializedName("lang")
    String lang;

    @SerializedName("favorite_writers")
    PaginationResult<FavoriteWriter> favoriteWriters;

    public FavoriteWriterSetWrapper(String lang, PaginationResult<FavoriteWriter> favoriteWriters) {
        this.lang = lang;
        this.favoriteWriters = favoriteWriters;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<FavoriteWriter> getFavoriteWriters() {
        return favoriteWriters;
    }

    public void setFavoriteWriters(PaginationResult<FavoriteWriter> favoriteWriters) {
        this.favoriteWriters = favoriteWriters;
    }
}
