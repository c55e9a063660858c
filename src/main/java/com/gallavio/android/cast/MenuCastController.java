package com.gallavio.android.cast;

import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.client.controller.Cast;
import com.jazz.androidsync.R;

/**
 * Handles the cast item of the option menus.
 */
public class MenuCastController {

    private MenuCastController() {
    }

    public static boolean isCastMenuItem(MenuItem menuItem) {
        return menuItem.getItemId() == R.id.media_route_menu_item_chromecast;
    }

    public static void removeCastMenuItem(Menu menu) {
        menu.removeItem(R.id.media_route_menu_item_chromecast);
    }

    /**
     * Returns the cast item of the menu for the caller to show or hide, or null when the menu has
     * none. When casting is not allowed the item is removed and null is returned.
     */
    public static MenuItem changeMenuVisibility(Menu menu, Cast castController) {
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (castItem != null && (castController == null || !castController.isOperationAllowed())) {
            removeCastMenuItem(menu);
            return null;
        }
        return castItem;
    }
}
