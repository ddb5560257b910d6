package com.solvimex.cwdb.entity.file;

import com.google.gson.annotations.SerializedName;

/**
 * Where the server stored an uploaded video, and the thumbnail it made of it.
 */
@SuppressWarnings("unused")
public class VideoUploadResult {

    @SerializedName("video_url")
    private String videoUrl;
    @SerializedName("video_thumbnail_url")
    private String videoThumbnailUrl;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }
}
