package com.gallavio.sapi.models.media;

import com.google.gson.annotations.SerializedName;

/**
 * Validation status of an uploaded item: U uploaded, V validating, A async upload in progress,
 * C copyrighted, I illicit, X infected, F async upload failed.
 */
public class ItemValidationStatus {

    @SerializedName("id")
    private Long id;

    @SerializedName("status")
    private String status;

    public ItemValidationStatus(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
