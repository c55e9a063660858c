package com.gallavio.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.upgrade.BarberaUpgrader;
import com.gallavio.client.upgrade.BrunelloUpgrader;
import com.gallavio.client.upgrade.SoaveUpgrader;
import com.gallavio.client.upgrade.easy.EasyUpgradersController.FeatureUpgrade;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upgraders run once at the app's start; the next start finds them done. Alone in its
 * class, so the app starts afresh (each test class runs in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradersTest {

    private TestServer server;
    private Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void upgradersRunOnceAndAreDoneOnTheNextStart() {
        AppInitializer initializer = AppInitializer.i(app);
        // what the next start of the app reads from the device
        Configuration next = new AndroidConfiguration(app, initializer.getCustomization(), initializer.getRefreshablePluginManager());
        assertFalse(next.isMorellinoUpgradePending() || next.isBrunelloUpgradePending() || next.isProseccoUpgradePending()
                || next.isSoaveUpgradePending() || next.isAmaroneUpgradePending() || next.isBarberaUpgradePending()
                || next.isCannonauUpgradePending() || next.isDolcettoUpgradePending() || next.isTranscodingUpgradePending());
        // label refetches wait for a first labels sync; column upgrades are done
        assertTrue(next.isFeatureUpgradeCompleted(FeatureUpgrade.COLLABORATIVE_COLUMN_LABEL));
        assertFalse(new BrunelloUpgrader(Controller.getInstance()).upgradeIfNeeded());
        assertFalse(new SoaveUpgrader().upgradeIfNeeded());
        assertFalse(new BarberaUpgrader().upgradeIfNeeded());
    }
}
