/*
 * Shows or hides the tooltip telling that a face was detected.
 */
package com.gallavio.client.ui.view;

public interface FaceDetectionView {

    void showFaceDetectedTooltip();

    void hideFaceDetectedTooltip();
}
