/*
 * Adds nothing to Screen; it only gives the label picker screen its own type.
 */
package com.gallavio.client.ui;

public interface LabelPickerScreen extends Screen {
}
