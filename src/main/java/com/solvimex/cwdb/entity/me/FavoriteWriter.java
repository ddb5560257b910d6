/*
 * A favorited Writer: the favorite id, the date string it was added and the Writer itself, mapped
 * from fid, favorite_date and writer. It is Serializable so it can be passed between components.
 */
package com.solvimex.cwdb.entity.me;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.writer.Writer;

import java.io.Serializable;

@SuppressWarnings("unused")
public class FavoriteWriter implements Serializable {
    @SerializedName("fid")
    private String fid;  // 收藏id

    /**
     * Raw string from the JSON, with no parsing or format check done here.
     */
    @SerializedName("favorite_date")
    private String favoriteDate;

    @SerializedName("writer")
    private Writer writer;

    public FavoriteWriter(String fid, String favoriteDate, Writer writer) {
        this.fid = fid;
        this.favoriteDate = favoriteDate;
        this.writer = writer;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFavoriteDate() {
        return favoriteDate;
    }

    public void setFavoriteDate(String favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }
}
