package com.gallavio.client.ui.view;

/**
 * The view of one source.
 */
public interface SourceView {
}
