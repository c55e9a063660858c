/*
 * Shows or hides the action view next to each side-menu item according to app state. The public
 * method collects every item ID, then starts an AsyncTask that works out a visible flag per ID in
 * the background through isDisplaySecondaryIcon. Back on the main thread, updateActionViews
 * applies the resulting map to each item's action view. The menu is the only shared state: it is
 * read on the caller's thread and written again after the task finishes.
 */
package com.gallavio.android.controller;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Manages the secondary icons updates on the side menu
 *
 */
@Deprecated
public class AndroidSideMenuSecondaryIconUpdater {

    private final static String TAG_LOG = AndroidSideMenuSecondaryIconUpdater.class.getSimpleName();

    /*
     * Start a worker that loads the secondary content for all the icons
     */
    public static void updateSecondaryIconsVisibilities(Menu menu) {

        // IDs are read on the calling thread, so the background task never touches the menu and
        // gets only plain Integer values.
        Vector<Integer> listIdIcon = new Vector<Integer>();

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            final int menuItemId = menuItem.getItemId();

            listIdIcon.add(menuItemId);
        }

        new AndroidSideMenuSecondaryIconUpdater.CheckForSecondaryIcons(menu).execute(listIdIcon.toArray(new Integer[listIdIcon.size()]));
    }

    /**
     * The task holds the menu until onPostExecute, which AsyncTask runs on the main thread, so
     * view changes happen there and not in doInBackground.
     */
    private static class CheckForSecondaryIcons extends AsyncTask<Integer, Object, Map<Integer, Boolean> > {

        private Menu menu;

        public CheckForSecondaryIcons(Menu menu) {
            this.menu = menu;
        }

        @Override
        protected Map<Integer, Boolean> doInBackground(Integer... params) {

            Map<Integer, Boolean> mapIdBooleanIcon = new HashMap<Integer, Boolean>();

            for (Integer idIcon : params) {

                boolean displaySecondaryIcon = isDisplaySecondaryIcon(idIcon);
                mapIdBooleanIcon.put(idIcon, displaySecondaryIcon);
            }

            return mapIdBooleanIcon;
        }

        @Override
        protected void onPostExecute(Map<Integer, Boolean> result) {
            Log.debug(TAG_LOG, "Menu icons visibility updated");
            updateActionViews(menu, result);
        }
    }

    /**
     * set the visibility of secondary icons 
     */
    private static void updateActionViews(Menu menu, Map<Integer, Boolean> iconsVisibility) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            final int menuItemId = menuItem.getItemId();

            // Any item whose ID has no entry in the map ends up INVISIBLE, because the default
            // stays false.
            boolean isIconIdVisible = false;
            if (iconsVisibility.containsKey(menuItemId)) {
                isIconIdVisible = iconsVisibility.get(menuItemId);
            }
            
            View actionView = menuItem.getActionView();
            // Items without an action view are skipped; only the action view's visibility changes,
            // never the menu item itself.
            if (actionView != null) {
                actionView.setVisibility(isIconIdVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    private static boolean isDisplaySecondaryIcon(int iconIdAtWorkingPosition) {
        boolean secondaryIconVisible = false;

        // Only the my-connections item can yield true, and only when the configuration checkbox is
        // enabled and checkServiceWithImportedSource returns false; every other ID stays false.
        switch (iconIdAtWorkingPosition) {
            case R.id.menuid_mainscreen_my_connections:
                secondaryIconVisible =
                        Controller.getInstance().getConfiguration().isMyConnectionsCheckBoxEnabled()
                        && !ServicesUtils.checkServiceWithImportedSource(Controller.getInstance());
                break;
            }
        return secondaryIconVisible;
    }

}
