/*
 * Checks that AndroidActivityClassProvider maps each screen id on the start path to its activity
 * class and returns the blog activity class. It also checks that the undefined screen id maps to
 * no class.
 */
package com.gallavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.ui.blog.listpost.MainBlogActivity;

import org.junit.Test;

public class AndroidActivityClassProviderTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own provider.
     */
    private final AndroidActivityClassProvider provider = new AndroidActivityClassProvider();

    @Test
    public void screenIdsOfTheStartPathMapToTheirActivities() {
        assertEquals(AndroidSplashScreen.class, provider.getScreenClass(ScreenID.SPLASH_SCREEN_ID));
        assertEquals(AndroidWelcomeScreen.class, provider.getScreenClass(ScreenID.WELCOME_SCREEN_ID));
        assertEquals(AndroidLoginScreen.class, provider.getScreenClass(ScreenID.LOGIN_SCREEN_ID));
        assertEquals(AndroidMainScreen.class, provider.getScreenClass(ScreenID.HOME_SCREEN_ID));
        assertEquals(AndroidSettingsScreen.class, provider.getScreenClass(ScreenID.SETTINGS_SCREEN_ID));
        assertEquals(MainBlogActivity.class, provider.getBlogActivity());
    }

    @Test
    public void screenWithoutActivityGivesNull() {
        // UNDEFINED_SCREEN_ID is the case expected to have no activity.
        assertNull(provider.getScreenClass(ScreenID.UNDEFINED_SCREEN_ID));
    }
}
