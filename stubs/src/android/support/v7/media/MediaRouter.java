package android.support.v7.media;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouter (mediarouter is not served, and Chromecast is a
 * device): the only route is this device's own, since a scan never finds a remote one. Callbacks
 * hear of route selection changes.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo(Build.MODEL, new Bundle());
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** Starts listening; the scan the flags may ask for finds no device. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo unselected = selectedRoute;
        selectedRoute = route;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteUnselected(this, unselected);
            callback.onRouteSelected(this, route);
        }
    }

    public abstract static class Callback {

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {

        private final String name;
        private final Bundle extras;

        RouteInfo(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
