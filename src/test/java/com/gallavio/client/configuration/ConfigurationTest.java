/*
 * Robolectric tests of AndroidConfiguration persistence and AndroidLocalization lookups.
 * newConfiguration builds a fresh, unloaded configuration on the application context; the test
 * saves through one instance and loads through another, then checks which stored values
 * resetUserPreferences drops and which it keeps. The localization test reads texts from the app's
 * resources by key, with a source variant and with a count.
 */
package com.gallavio.client.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.source.AndroidSourcePluginFactory;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.sync.BasicCredentials;
import com.jazz.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored configuration (server URL from the app's server settings, credentials, flags) and
 * the lookup of texts by key.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Each call wires a new customization and a plugin manager over the source plugin factory;
     * nothing is loaded until load() is called.
     */
    private AndroidConfiguration newConfiguration(Context context) {
        AndroidCustomization customization = new AndroidCustomization(context);
        return new AndroidConfiguration(context, customization,
                new RefreshablePluginManager(new AndroidSourcePluginFactory(context)));
    }

    @Test
    public void saveAndLoadWithServerUrlFromSettings() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidConfiguration configuration = newConfiguration(context);

        // Nothing stored yet: the server URL is the one of the app's server settings.
        assertFalse(configuration.load());
        // The expected host comes from the app's server settings resource.
        String host = context.getString(R.string.app_server_host);
        assertTrue(configuration.getSyncUrl().contains(host));
        assertTrue(configuration.getBaseServerAddress().contains(host));
        // The sync URL starts with the base server address.
        assertTrue(configuration.getSyncUrl().startsWith(configuration.getBaseServerAddress()));

        // The values set here are the ones compared after the reload.
        configuration.setSyncUrl(configuration.getBaseServerAddress() + "/sync");
        configuration.setCredentialsCheckPending(false);
        configuration.setBandwidthSaverStatus(2);
        configuration.getCredentialsProvider().updateBasicCredentials(
                new BasicCredentials("user", "secret", null));
        // Saved before the second instance is built, so its load() finds stored data.
        configuration.save();

        AndroidConfiguration reloaded = newConfiguration(context);
        // load() now returns true because something is stored.
        assertTrue(reloaded.load());
        assertEquals(configuration.getSyncUrl(), reloaded.getSyncUrl());
        assertEquals("user", reloaded.getUsername());
        // The password is read back through the credentials provider.
        assertEquals("secret", reloaded.getCredentialsProvider().getBasicCredentials().getPassword());
        assertFalse(reloaded.isCredentialsCheckPending());
        assertEquals(2, reloaded.getBandwidthSaverStatus());

        // the previous user's picture and push token are forgotten; the signed-in user's
        // credentials and profile (stored by the login) stay
        String profile = "{\"data\":{\"user\":{\"generic\":{\"userid\":\"user\",\"firstname\":\"Ann\"}}}}";
        // Values are set just before the reset so the assertions show which ones it drops.
        reloaded.setProfileJson(profile);
        reloaded.setUserPicture(new byte[] {1, 2});
        reloaded.setGoogleCloudMessagingToken("token");
        reloaded.resetUserPreferences();
        assertNull(reloaded.getUserPicture());
        assertNull(reloaded.getGoogleCloudMessagingToken());
        assertEquals(profile, reloaded.getProfileJson());
        assertFalse(reloaded.isCredentialsCheckPending());
        assertEquals("user", reloaded.getUsername());
        assertEquals(configuration.getSyncUrl(), reloaded.getSyncUrl());
    }

    @Test
    public void localizationLooksUpKeysAndVariants() {
        Context context = RuntimeEnvironment.getApplication();
        Localization localization = new AndroidLocalization(context);

        // Looking up app_name by key gives the same text as the app_name string resource.
        assertEquals(context.getString(R.string.app_name), localization.getLanguage("app_name"));
        assertTrue(localization.isKeyPresent("app_name"));
        // A key with no text is reported absent.
        assertFalse(localization.isKeyPresent("no_such_key_anywhere"));
        // A variant with no text of its own falls back to the bare key.
        assertEquals(localization.getLanguage("app_name"),
                localization.getLanguageWithSource("app_name", "no_such_source"));
        // ${N} is replaced by the count.
        assertFalse(localization.getLanguageWithNumber("actionbar_items_selected", 3).contains("${N}"));
    }
}
