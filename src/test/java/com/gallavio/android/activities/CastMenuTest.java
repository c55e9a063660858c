/*
 * Checks the cast button on the home screen's gallery view, opened with no extra, and on its
 * family view, opened with the family widget id, after signing in against a fresh TestServer.
 * assertCastButton lets the screen settle, then requires the toolbar's cast item and requires that
 * its MediaRouteActionProvider uses the very selector that ChromecastController built when
 * discovery started. A second test toggles playback before any player has reported a status and
 * checks that nothing is marked as playing.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.MainScreen;
import com.jazz.androidsync.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cast button of the gallery's and the family's menus: its action provider looks for routes of the selector of the discovery the screen started. */
@RunWith(RobolectricTestRunner.class)
public class CastMenuTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void galleryAndFamilyMenusHoldTheCastButtonLookingForRoutes() throws Exception {
        assertCastButton(Robolectric.buildActivity(AndroidMainScreen.class).setup().get());
        assertCastButton(Robolectric.buildActivity(AndroidMainScreen.class, new Intent()
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.FAMILY_WIDGET)).setup().get());
    }

    @Test
    public void playPauseBeforeAnyPlayerStatusDoesNothing() throws Exception {
        Robolectric.buildActivity(AndroidMainScreen.class).setup();
        // Lets the screen's pending work run before the cast controller is used.
        TestDevice.idle(1000);
        ChromecastController cast = ChromecastController.getInstance();
        // No player status has arrived yet, so the toggle must neither throw nor mark playback as
        // started.
        cast.togglePlayback();
        assertFalse("no status has come from a player", cast.isRemoteMediaPlaying());
    }

    private static void assertCastButton(Activity home) {
        // Runs the screen's pending work before the menu and the selector are read.
        TestDevice.idle(1000);
        MenuItem cast = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item_chromecast);
        assertNotNull("the cast item in the menu the screen shows", cast);
        assertNotNull("route discovery started: it builds the controller's selector", ChromecastController.getInstance().getmMediaRouteSelector());
        // assertSame: the provider must hold the controller's own selector object, not merely an
        // equal one.
        assertSame(ChromecastController.getInstance().getmMediaRouteSelector(),
                ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast)).getRouteSelector());
    }
}
