/*
 * Signs in against a local test server, opens the More screen, clicks its About row and checks
 * that the About screen it starts shows the app's name and version.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestServer.awaitNextActivity;
import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** More → About shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        TestServer server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        Activity more = Robolectric.buildActivity(AndroidConfigurationScreen.class).setup().get();
        // Since await returns only a non-null view, this also waits until a TextView reading
        // exactly About is laid out.
        View about = TestDevice.await(() -> {
            for (View text : views(more.getWindow().getDecorView(), TextView.class)) {
                if ("About".equals(((TextView) text).getText().toString())) {
                    return text;
                }
            }
            return null;
        });
        // The label itself may have no click listener, so the loop climbs to the first ancestor
        // that has one; it assumes such an ancestor exists.
        while (!about.hasOnClickListeners()) {
            about = (View) about.getParent();
        }
        about.performClick();
        Intent next = awaitNextActivity(more);
        assertEquals(AndroidAboutScreen.class.getName(), next.getComponent().getClassName());

        // The activity is built with the captured intent, as the system would start it.
        Activity screen = Robolectric.buildActivity(AndroidAboutScreen.class, next).setup().get();
        List<View> texts = views(screen.findViewById(android.R.id.content), TextView.class);
        // Only the first TextView under the content view is checked: the name and the version on
        // two lines.
        assertEquals("Gallavio\n1.0.12", ((TextView) texts.get(0)).getText().toString());
        server.stop();
    }
}
