package com.gallavio.client.ui.view;

/**
 * The row of the face labels.
 */
public interface FaceView {
}
