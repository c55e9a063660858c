/*
 * Told which label the user picked in a label picker.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

public interface LabelPickerCallback {

    void onLabelSelected(Label label);
}
