/*
 * Callback receiving the number of faces detected in the item with the given id.
 */
package com.gallavio.client.controller;

public interface OnFaceDetectionListener {

    void onFacesDetected(Long itemId, int facesCount);
}
