package com.solvimex.cwdb.entity.favorite;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the signed-in user has the book or writer among the favorites (after the call, for
 * favorite and undo).
 */
@SuppressWarnings("unused")
public class IsFavorite {

    @SerializedName("is_favorite")
    private boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
