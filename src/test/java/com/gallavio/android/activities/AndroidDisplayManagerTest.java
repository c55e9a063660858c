/*
 * Checks the intents that the display manager starts on the test application. showScreen must open
 * the activity of a screen id and carry each parameter over as an extra of its own type.
 * showHomeScreen must open the home screen with the widget id that matches a plugin id.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidDisplayManagerTest {

    private Application app;
    private AndroidDisplayManager displayManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's display manager is kept for the process; build one on this test's application.
        displayManager = new AndroidDisplayManager(app, AppInitializer.i(app).getController().getLocalization());
    }

    /**
     * Takes the intent off the application's queue of started activities, so each call returns the
     * next one.
     */
    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showScreenStartsTheActivityOfTheScreenIdWithItsParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        // An int parameter read back with getIntExtra, so it must keep its int type; a missing
        // extra would read as 0.
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        displayManager.showScreen(ScreenID.SETTINGS_SCREEN_ID, params);

        Intent intent = nextStartedActivity();
        assertEquals(AndroidSettingsScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("FROM_SIDEMENU", intent.getStringExtra("MY_CONNECTIONS"));
        assertEquals(RefreshablePluginManager.GALLERY_ID, intent.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
    }

    @Test
    public void showHomeScreenSelectsTheWidgetOfThePluginId() {
        displayManager.showHomeScreen(RefreshablePluginManager.FAMILY_ID, false);

        Intent intent = nextStartedActivity();
        assertEquals(AndroidMainScreen.class.getName(), intent.getComponent().getClassName());
        // FAMILY_ID is expected to select FAMILY_WIDGET in the serializable extra that the home
        // screen reads.
        assertEquals(MainScreenController.WidgetId.FAMILY_WIDGET, intent.getSerializableExtra(MainScreen.EXTRA_WIDGET_ID));
    }
}
