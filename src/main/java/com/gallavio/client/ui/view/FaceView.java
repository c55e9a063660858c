package com.gallavio.client.ui.view;

/**
 * The row of the face labels.
 */
public interface FaceView {

    enum State { HIDDEN, ACTIVATING, NOT_ACCEPTED, IMPORT_IN_PROGRESS, SHOW_FACES }
}
