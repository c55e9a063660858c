/*
 * A widget that exposes the controller driving its selective upload.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.Widget;

public interface SelectiveUploadView extends Widget {

    SelectiveUploadViewController getController();
}
