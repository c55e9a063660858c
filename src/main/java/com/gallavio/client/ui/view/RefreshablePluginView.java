package com.gallavio.client.ui.view;

public interface RefreshablePluginView {

    /**
     * @return true if the view handled the back press
     */
    boolean onBackPressed();
}
