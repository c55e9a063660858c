package com.gallavio.client.source;

/**
 * Creates the source plugin of a given id.
 */
public interface SourcePluginFactory {

    SourcePlugin createSourcePlugin(int id);
}
