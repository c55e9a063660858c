/*
 * Drives the gallery's "Add to album" flow end to end against a fresh TestServer that is started
 * before each test and stopped after it. The main test seeds two photos and an album holding one
 * of them, selects both thumbnails on the home screen, and runs the picker twice: first tapping an
 * existing album, then naming a new one, each time checking the album's items on the server.
 * pickerIntent fires the action-mode menu item and waits for the picker intent that home requests;
 * addToAlbum builds that picker. returnResult hands the picker's result back to home and consumes
 * the request, so the next pickerIntent sees only the new one; items turns an album's JSON into a
 * sorted id set.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.activities.HomeGalleryTest.uploadFromAnotherDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.jazz.androidsync.R;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Gallery "All": long-press a photo, tap a second, "Add to album": the album picked, or a new one, gets them on the
 * server. A class of its own, as the app keeps the state of an earlier test of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToAlbumTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void selectionIsAddedToTheAlbumPickedOrToANewOne() throws Exception {
        // Returns the server id of the upload, which both the album body and the final set
        // comparison use.
        String a = uploadFromAnotherDevice(server, "a.jpg");
        String b = uploadFromAnotherDevice(server, "b.jpg");
        // Holidays starts with a only, so finding both ids there later shows that the picker added
        // b.
        server.call("POST", "/sapi/label?action=save", ("{\"data\":{\"name\":\"Holidays\",\"items\":[\"" + a + "\"]}}").getBytes());
        Activity home = HomeGalleryTest.signInToHome();
        // Forces a gallery refresh so the two server photos reach the home screen's list.
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        List<View> thumbnails = await(() -> {
            List<View> found = TestServer.views(home.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            // Only thumbnails that sit directly in a RecyclerView count; the lambda returns null,
            // so the wait goes on, until exactly two are left.
            found.removeIf(v -> !(v.getParent() instanceof RecyclerView));
            return found.size() == 2 ? found : null;
        });
        // The long press starts selection with the first photo, and the plain click then adds the
        // second to it.
        thumbnails.get(0).performLongClick();
        thumbnails.get(1).performClick();
        // A TreeSet, so the check ignores the order in which the server lists items.
        TreeSet<String> both = new TreeSet<>(Arrays.asList(a, b));

        Activity picker = addToAlbum(home);
        // get() throws if no row reads "Holidays", which fails the test at this point.
        View holidays = TestServer.views(picker.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> "Holidays".contentEquals(((TextView) v).getText())).findFirst().get();
        // The click is taken by a clickable ancestor of the text, so the loop climbs until it
        // finds one.
        while (!holidays.isClickable()) {
            holidays = (View) holidays.getParent();
        }
        holidays.performClick();
        // Robolectric does not deliver the picker's result by itself, so it is passed on here.
        returnResult(picker, home);
        await(() -> both.equals(items(server.label("Holidays"))) ? true : null);

        // the selection stays: again "Add to album", now "New album"
        picker = addToAlbum(home);
        // The picker's add-label menu item opens the dialog that asks for the new album's name.
        shadowOf(picker).clickMenuItem(R.id.menuid_addlabel);
        idle(100);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.alert_dialog_edit_text)).setText("Road trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        returnResult(picker, home);
        // await yields the album once the server has it, and its items must then be exactly the
        // two selected ids.
        assertEquals(both, items(await(() -> server.label("Road trip"))));
    }

    /** "Add to album" on a photo, then back before the picker shows: the picker closes cleanly. */
    @Test
    public void pickerLeftBeforeItShowsCloses() throws Exception {
        // One photo is enough to enter selection mode.
        uploadFromAnotherDevice(server, "a.jpg");
        Activity home = HomeGalleryTest.signInToHome();
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        await(() -> TestServer.views(home.getWindow().getDecorView(), MediaBaseThumbnailView.class).stream()
                .filter(v -> v.getParent() instanceof RecyclerView).findFirst().orElse(null)).performLongClick();
        // The picker is created and destroyed without start or resume, as when the user backs out
        // before it shows; the test passes if this throws nothing.
        Robolectric.buildActivity(AndroidLabelPickerScreen.class, pickerIntent(home)).create().destroy();
    }

    /** "Add to album" on the gallery's selection; the picker the app starts. */
    private Activity addToAlbum(Activity home) throws Exception {
        // setup runs the picker through create, start and resume, and the idle lets it load the
        // album list.
        Activity picker = Robolectric.buildActivity(AndroidLabelPickerScreen.class, pickerIntent(home)).setup().get();
        idle(200);
        return picker;
    }

    /** "Add to album" on the gallery's selection; the intent of the picker the app starts. */
    private Intent pickerIntent(Activity home) throws Exception {
        GalleryChronologicalView gallery = HomeGalleryTest.find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        ((AndroidFullSourceViewController) gallery.getController()).getActionMode().getMenu()
                .performIdentifierAction(R.id.menuid_multiselect_addtolabel, 0);
        // peek leaves the request in the queue, so returnResult can later take it as the request
        // that the result answers.
        return await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(AndroidLabelPickerScreen.class.getName())
                    ? started.intent : null;
        });
    }

    private static void returnResult(Activity picker, Activity home) {
        // The picker must already have finished itself after the choice.
        assertTrue(picker.isFinishing());
        // getNext removes the request, so in the second round the peek finds the new picker and
        // not the first one.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * An empty "items" array gives an empty set, and repeated ids collapse into one.
     */
    private static TreeSet<String> items(JSONObject album) throws Exception {
        TreeSet<String> items = new TreeSet<>();
        for (int i = 0; i < album.getJSONArray("items").length(); i++) {
            items.add(album.getJSONArray("items").getString(i));
        }
        return items;
    }
}
