/*
 * Gson model of picture metadata built on BaseMetadata, with size, name, view URL and creation and
 * modification times mapped from lowercase keys and no accessors.
 */
package com.gallavio.sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

public class PictureMetadata extends BaseMetadata {

    private long size;

    @SerializedName("creationdate")
    private long creationDate;

    @SerializedName("modificationdate")
    private long modificationDate;

    @SerializedName("viewurl")
    private String viewUrl;

    private String name;
}
