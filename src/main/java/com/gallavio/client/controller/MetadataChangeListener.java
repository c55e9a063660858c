/*
 * A one-method, argument-free callback for a change of metadata.
 */
package com.gallavio.client.controller;

public interface MetadataChangeListener {

    void metadataChanged();
}
