package com.gallavio.client.ui.view;

/**
 * A widget shown with the tab layout of the home screen.
 */
public interface TabbedView {
}
