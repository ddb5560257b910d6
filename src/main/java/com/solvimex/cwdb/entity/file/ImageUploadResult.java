/*
 * Holds the single image_url field Gson reads from an upload reply; it is null when the reply
 * lacks that key.
 */
package com.solvimex.cwdb.entity.file;

import com.google.gson.annotations.SerializedName;

/**
 * Where the server stored an uploaded image.
 */
@SuppressWarnings("unused")
public class ImageUploadResult {

    @SerializedName("image_url")
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
