package com.gallavio.client.collection;

/**
 * The EXIF values are text as the server or the table keeps them; null when unknown.
 */
public interface PictureMetadataItem extends MetadataItem {

    String getExifDeviceModel();

    String getExifWidth();

    String getExifHeight();
}
