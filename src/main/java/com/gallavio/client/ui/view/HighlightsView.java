/*
 * Lets callers replace the text shown on the FUS button.
 */
package com.gallavio.client.ui.view;

public interface HighlightsView {

    void updateFUSButtonText(String buttonText);

}
