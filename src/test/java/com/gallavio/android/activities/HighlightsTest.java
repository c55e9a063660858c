/*
 * Signs in against a local TestServer and checks the Highlights tab end to end. The test uploads a
 * photo and saves a label with origin "flashback" that lists the photo's id. It then opens the
 * main screen directly on the Highlights widget, finds the first card by its cover view, and taps
 * the card's title. Last, it builds the single-highlight screen from the started intent and checks
 * that its toolbar offers adding to an album. The card helper scans list rows for both lookups.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.TestServer.views;
import static com.gallavio.android.activities.HomeGalleryTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.MainScreen;
import com.jazz.androidsync.R;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Highlights tab: the first highlight made from the user's items, and a highlight opened to be kept. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        idle(100);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void highlightsShowTheFirstHighlightAndOpenAHighlightInItsView() throws Exception {
        String id = server.upload("beach.jpg", jpeg());
        // The label's items array holds the id returned by upload, so the highlight is made from
        // the uploaded photo.
        server.call("POST", "/sapi/label?action=save", ("{\"data\":{\"name\":\"A year ago\",\"origin\":\"flashback\",\"items\":[\""
                + id + "\"]}}").getBytes(StandardCharsets.UTF_8));
        refreshedServerPhoto(server, "city.jpg", jpeg());

        // The widget-id extra picks the tab the main screen opens on, so no tab tap is needed.
        Intent toHighlights = new Intent(RuntimeEnvironment.getApplication(), AndroidMainScreen.class)
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        Activity home = Robolectric.buildActivity(AndroidMainScreen.class, toHighlights).setup().get();
        idle(1000);
        assertNotNull("the first highlight card", card(home, R.id.highlight_cover));
        card(home, R.id.highlights_card_title).performClick();

        // Under Robolectric the tap only records the intent; the test reads it from the
        // application's shadow and builds the activity from it itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidSingleHighlightView.class.getName(), next.getComponent().getClassName());
        Activity highlight = Robolectric.buildActivity(AndroidSingleHighlightView.class, next).setup().get();
        idle(300);
        assertNotNull(((Toolbar) highlight.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuid_highlights_add_to_album));
    }

    /** The card of the Highlights list that holds the view, or null. */
    private static View card(Activity home, int viewId) {
        // Only the direct children of each RecyclerView are checked, but findViewById searches
        // each child's whole subtree. The first child that holds the id is returned; null makes
        // the assertNotNull above fail with its message.
        for (View list : views(home.getWindow().getDecorView(), RecyclerView.class)) {
            for (int i = 0; i < ((RecyclerView) list).getChildCount(); i++) {
                View card = ((RecyclerView) list).getChildAt(i);
                if (card.findViewById(viewId) != null) {
                    return card;
                }
            }
        }
        return null;
    }
}
