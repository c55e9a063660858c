package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.intent.ShareViaOptionsDialog;
import com.gallavio.client.ui.Screen;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Selected items shared to another app (Share via): downloaded, then handed over by their content URI. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        TestDevice.onWifi(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void photoFromTheCloudIsSharedViaAnotherAppByItsContentUri() throws Exception {
        Long id = (Long) TestDevice.refreshedServerPhoto(server, "sea.jpg", new byte[]{1, 2, 3}).getKey();
        Activity screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        // What the selection's Share via runs
        ShareViaOptionsDialog.from((Screen) screen, Controller.getInstance()).with(Collections.singletonList(id), TestDevice.gallery()).showIfNeeded();

        Intent chooser = await(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next == null || Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(new byte[]{1, 2, 3}, TestServer.read(screen.getContentResolver().openInputStream(stream)));
    }
}
