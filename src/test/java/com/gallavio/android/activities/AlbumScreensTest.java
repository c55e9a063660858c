/*
 * Exercises the album, face and members screens against a fresh TestServer, signing in and putting
 * the device on Wi-Fi before each test. labelScreen uploads one photo and saves a "Trip" label of
 * the given origin on the server. openLabel then refreshes the gallery, looks up the local id of
 * that server label and builds the screen with it. The tests drive menu items, answer the dialogs
 * that follow through answerDialog, and then poll the server or the views until the change shows.
 * answerDialog is static and package-visible, so other tests in the package reuse it.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.SourceFilteredView;
import com.jazz.androidsync.R;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An album's and a person's screens, and a shared album joined from its link, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    private TestServer server;
    /**
     * The controller singleton, taken after sign-in, runs the refresh and maps server label ids to
     * local ones.
     */
    private Controller controller;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        controller = Controller.getInstance();
        TestDevice.onWifi(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void albumIsRenamedAndDeletedFromItsScreen() throws Exception {
        // A label of origin "omh" is opened in AndroidAlbumView; the face test uses "face" with
        // AndroidFaceLabelView.
        Activity screen = labelScreen(AndroidAlbumView.class, "omh");
        shadowOf(screen).clickMenuItem(R.id.menu_label_rename);
        answerDialog("Holidays");
        // server.label gives null until a label of that name exists, so this waits for the rename
        // to reach the server.
        await(() -> server.label("Holidays"));
        // The toast is checked only after the server shows the rename.
        assertEquals("Album renamed to Holidays", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.menu_label_delete);
        // With null text, the confirmation dialog is only confirmed.
        answerDialog(null);
        // Waits until no label named Holidays is left on the server.
        await(() -> server.label("Holidays") == null ? true : null);
    }

    @Test
    public void personIsNamedFromTheFaceScreen() throws Exception {
        shadowOf(labelScreen(AndroidFaceLabelView.class, "face")).clickMenuItem(R.id.menu_label_rename);
        answerDialog("Bob");
        await(() -> server.label("Bob"));
        assertEquals("Person renamed to Bob", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedAlbumShowsItsOwnerAndTheMemberWhoJoinedAfterARefresh() throws Exception {
        server.signUp("bob", "pw");
        // Each row is a user, a password and a first name; the names set here are what the members
        // list shows.
        for (String[] user : new String[][]{{TestServer.USER, TestServer.PASSWORD, "Ann"}, {"bob", "pw", "Bob"}}) {
            server.call(user[0], user[1], "POST", "/sapi/profile/generic?action=update",
                    "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"" + user[2] + "\"}}}}");
        }
        // Called here only for what it leaves behind, the Trip label on the server and a gallery
        // refresh; the screen itself is dropped.
        labelScreen(AndroidAlbumView.class, "omh");
        String id = server.label("Trip").getString("labelid");
        // The share's url carries the token that bob joins with.
        String link = server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/set?action=create",
                "{\"data\":{\"set\":{\"labelid\":\"" + id + "\"}}}").getJSONObject("data").getString("url");
        server.call("bob", "pw", "POST", "/sapi/label?action=join&token=" + Uri.parse(link).getQueryParameter("token"), null);

        // The screen is opened again after the join, so the refresh brings the share and its
        // members to it.
        Activity screen = openLabel(AndroidAlbumView.class, id);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_label_view_members).isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_label_view_members);
        Activity members = Robolectric.buildActivity(AndroidLabelMembersScreen.class, TestServer.awaitNextActivity(screen)).setup().get();
        ListView list = (ListView) TestServer.views(members.getWindow().getDecorView(), ListView.class).get(0);
        // Waits for both rows; the owner is expected first and the member who joined second.
        await(() -> list.getCount() == 2 ? true : null);
        assertEquals("Ann", list.getAdapter().getItem(0).toString());
        assertEquals("Bob", list.getAdapter().getItem(1).toString());

        // The stop-sharing dialog is left unanswered; only its message, which names the album, is
        // checked.
        shadowOf(screen).clickMenuItem(R.id.menu_label_remove_share);
        AlertDialog stop = (AlertDialog) await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        assertEquals("Stop sharing Trip? The link will no longer work.", ((TextView) stop.findViewById(android.R.id.message)).getText().toString());
    }

    /** The screen of a label of the origin that holds one photo, as its list opens it. */
    private Activity labelScreen(Class<? extends Activity> type, String origin) throws Exception {
        String a = server.upload("a.jpg", new byte[]{1});
        String id = server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Trip\","
                + "\"origin\":\"" + origin + "\",\"items\":[\"" + a + "\"]}}").getJSONObject("data").getString("labelid");
        return openLabel(type, id);
    }

    /** The screen of the label after a refresh, as its list opens it. */
    private Activity openLabel(Class<? extends Activity> type, String id) throws Exception {
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        // The label filter takes the local id from the controller's labels, not the server's id;
        // the refresh above runs first so that the controller's labels hold the new label.
        Intent open = new Intent().putExtra(SourceFilteredView.REFRSHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID)
                .putExtra(SourceFilteredView.LABEL_FILTER, controller.getLabels().getLabelByGuid(id).getId());
        return Robolectric.buildActivity(type, open).setup().get();
    }

    /** Types the text into the dialog shown last (if given) and taps its OK button. */
    static void answerDialog(String text) throws Exception {
        // Waits until the latest dialog is an AlertDialog, since the dialog may show only after a
        // delay.
        AlertDialog dialog = (AlertDialog) await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the latest dialog keeps the next answerDialog from finding this one again.
        ShadowDialog.reset();
    }
}
