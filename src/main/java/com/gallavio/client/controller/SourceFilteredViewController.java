/*
 * Keeps the controller, the filtered source view and the refreshable plugin it is given, and hands
 * the plugin out through its getter. Its pause, resume and destroy callbacks do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SourceFilteredView;

/**
 * Controller of a source view shown with pre-applied filters; it lives as long as its view.
 */
public class SourceFilteredViewController implements ScreenController {

    protected final Controller controller;
    protected final SourceFilteredView sourceFilteredView;
    /**
     * The plugin whose items the view shows. It is set once and returned unchanged by
     * getRefreshablePlugin.
     */
    protected final RefreshablePlugin refreshablePlugin;

    public SourceFilteredViewController(Controller controller,
                                        SourceFilteredView sourceFilteredView,
                                        RefreshablePlugin refreshablePlugin) {
        this.controller = controller;
        this.sourceFilteredView = sourceFilteredView;
        this.refreshablePlugin = refreshablePlugin;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /**
     * Nothing is started or held by these fields, so pausing, resuming and destroying have nothing
     * to undo.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume(Screen screen) {
    }

    @Override
    public void onDestroy() {
    }
}
