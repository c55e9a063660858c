/*
 * Screen that exposes its selective upload controller and shows or hides a progress bar.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.SelectiveUploadScreenController;

public interface SelectiveUploadScreen extends Screen {

    SelectiveUploadScreenController getController();

    void setVisibilityOfProgressBar(boolean visible);
}
