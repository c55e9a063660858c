/*
 * Tests the gallery's search screen after sign-in against a fresh server, using photos uploaded
 * and refreshed into the gallery. The search page is opened through the display manager, and its
 * started intent is then built into an activity by Robolectric. Results are read through names,
 * which waits for an adapter's cursor and maps each row's _id to its name in the gallery metadata
 * table. Other tests use the search page opener and names as well.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.activities.HomeGalleryTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery's search page: its type rows open the filtered view, a typed query lists the matching items, or no results for it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        // A short idle lets the sign-in's work settle before a test adds photos.
        idle(100);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void favoritesRowOpensTheFavoriteItems() throws Exception {
        Tuple beach = refreshedServerPhoto(server, "beach.jpg", jpeg());
        refreshedServerPhoto(server, "city.jpg", jpeg());
        // Only beach.jpg is marked favorite, so the Favorites list must leave out city.jpg.
        MediaMetadataUtils.updateItemValue(beach, "favorite", 1L, gallery().getMetadataTable());

        Activity search = openSearchPage();
        RecyclerView types = search.findViewById(R.id.types_container).findViewById(R.id.unscrollablelist_recyclerview);
        types.findViewHolderForAdapterPosition(0).itemView.performClick(); // Favorites
        // The row tap starts the filtered view through the application, so its intent is read from
        // the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidSourceFilteredView.class.getName(), next.getComponent().getClassName());
        AndroidSourceFilteredView filtered = Robolectric.buildActivity(AndroidSourceFilteredView.class, next).setup().get();
        assertEquals("[beach.jpg]", names((CursorRVAdapter) ((AndroidFullSourceView) filtered.getCurrentFullSourceVIew()).getMetadataAdapter()));
    }

    @Test
    public void typedQueryListsTheMatchingItemsOrNoResultsForIt() throws Exception {
        refreshedServerPhoto(server, "beach.jpg", jpeg());
        refreshedServerPhoto(server, "city.jpg", jpeg());

        Activity search = openSearchPage();
        SearchView query = (SearchView) shadowOf(search).getOptionsMenu().getItem(0).getActionView();
        // Passing false sets the query text without submitting it, which exercises the results
        // that appear while typing.
        query.setQuery("beach", false);
        idle(500);
        AndroidFullSourceView results = (AndroidFullSourceView) ((FragmentActivity) search).getSupportFragmentManager()
                .findFragmentByTag("SearchResults");
        assertEquals("[beach.jpg]", names((CursorRVAdapter) results.getMetadataAdapter()));
        for (int i = 1; i <= 5; i++) { // typed letter by letter, as a user does
            query.setQuery("zebra".substring(0, i), false);
            idle(500);
        }
        // With no match, the placeholder label shows the query itself, "zebra", instead of a
        // result list.
        assertEquals("zebra", ((TextView) results.getView().findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).getText().toString());
    }

    /** The search page of the gallery, as the Highlights search button opens it. */
    static Activity openSearchPage() {
        // The display manager starts the search screen for the gallery; Robolectric does not
        // launch it, so its intent is taken from the application and built here.
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, gallery());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(AndroidSearchScreen.class, intent).setup().get();
        idle(300);
        return search;
    }

    /** The names of the items the list shows, once it has loaded. */
    public static String names(CursorRVAdapter adapter) {
        // Polls up to 50 times at 100 ms, about five seconds of idling, until the adapter has a
        // cursor. If none arrives, the loop below reads a null cursor and throws.
        for (int i = 0; i < 50 && adapter.getCursor() == null; i++) {
            idle(100);
        }
        // A further idle gives a query that is still running time to deliver its final cursor.
        idle(300);
        Cursor items = adapter.getCursor();
        TreeSet<String> names = new TreeSet<>();
        for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
            // Every row's _id is looked up in the gallery's metadata table, so only gallery items
            // can be named.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(items.getLong(items.getColumnIndex("_id")), gallery().getMetadataTable());
            names.add(item.getStringField(item.getColIndexOrThrow("name")));
        }
        // A TreeSet sorts the names and drops duplicates, so the text does not depend on list
        // order, for example "[beach.jpg, city.jpg]".
        return names.toString();
    }
}
