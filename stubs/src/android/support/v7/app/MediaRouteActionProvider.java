package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteActionProvider (mediarouter is not served): the action
 * provider of the cast menu item, showing a MediaRouteButton for the routes its selector matches.
 * No remote route is ever found, so the item it provides stays hidden.
 */
public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    @Override
    public View onCreateActionView() {
        return new MediaRouteButton(getContext());
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
