package com.gallavio.client.collection;

/**
 * A document: shown with its last modification date rather than a date taken.
 */
public interface FileMetadataItem extends MetadataItem {
}
