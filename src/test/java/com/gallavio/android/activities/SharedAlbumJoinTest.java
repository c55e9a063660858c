/*
 * Each test signs in against a server started in setUp; links reach the app through the splash
 * screen. joinedAlbum sets up the shared album: a second account uploads a picture, saves an album
 * holding it and creates a link, which the splash screen then opens; after the main and Shared
 * screens, the dialog is answered and the joined label is shown, giving the album screen's intent.
 * Two tests open that intent, one checking its single item and cover, the other counting
 * minimum-priority threads over the screen's life. The last follows a screen link through terms
 * and the storage permission.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.jazz.androidsync.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Links the server sends: a shared album joined from the link its owner made, then opened from the Shared list with its cover; a link to a screen. */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumJoinTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void albumIsJoinedFromItsLinkAndOpensWithTheMembersItems() throws Exception {
        Activity screen = Robolectric.buildActivity(AndroidAlbumCollectionScreen.class, joinedAlbum()).setup().get();
        RecyclerView items = (RecyclerView) TestServer.views(screen.getWindow().getDecorView(), RecyclerView.class).get(0);
        // Exactly one item is expected: the picture bob put in the album.
        await(() -> items.getAdapter().getItemCount() == 1 ? true : null);
        ImageView cover = screen.findViewById(R.id.cover_img_holder);
        // The cover is loaded once the image holds a BitmapDrawable with a non-null bitmap.
        await(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null ? true : null);
    }

    /** The joined album opened and closed: none of the threads that bound its items stays behind. */
    @Test
    public void closedAlbumLeavesNoThreadsBehind() throws Exception {
        Intent open = joinedAlbum();
        // Counted before the screen exists, since other threads may already run at minimum
        // priority.
        long before = lowPriorityThreads();
        ActivityController<AndroidAlbumCollectionScreen> c = Robolectric.buildActivity(AndroidAlbumCollectionScreen.class, open).setup();
        RecyclerView items = (RecyclerView) TestServer.views(c.get().getWindow().getDecorView(), RecyclerView.class).get(0);
        // Also waits for the count to rise above the baseline, so the drop checked after teardown
        // follows real growth.
        await(() -> items.getAdapter().getItemCount() == 1 && lowPriorityThreads() > before ? true : null);
        c.pause().stop().destroy();
        // After pause, stop and destroy the count must fall back to exactly the baseline.
        await(() -> lowPriorityThreads() == before ? true : null);
    }

    private static long lowPriorityThreads() {
        // Counts every live thread whose priority is Thread.MIN_PRIORITY.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getPriority() == Thread.MIN_PRIORITY).count();
    }

    /** Bob's album joined from the link he made, as the Shared list opens it. */
    private Intent joinedAlbum() throws Exception {
        server.signUp("bob", "pw");
        // The upload's data.id goes into the album's items; the album's labelid goes into the set
        // whose url is the link.
        String b = server.call("bob", "pw", "POST", "/sapi/upload/picture?action=save&name=b.jpg", "b").getJSONObject("data").getString("id");
        String album = server.call("bob", "pw", "POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Bob's trip\",\"items\":[\"" + b + "\"]}}")
                .getJSONObject("data").getString("labelid");
        String link = server.call("bob", "pw", "POST", "/sapi/set?action=create", "{\"data\":{\"set\":{\"labelid\":\"" + album + "\"}}}")
                .getJSONObject("data").getString("url");

        TestDevice.onWifi(RuntimeEnvironment.getApplication());
        Controller controller = Controller.getInstance();
        controller.getConfiguration().setProfileJson("{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Ann\"}}}}");
        // The link reaches the app as an ACTION_VIEW intent to the splash screen.
        Robolectric.buildActivity(AndroidSplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The splash records the link as the JOIN_LABEL global property; the main screen is built
        // only once that is set.
        Activity main = await(() -> Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL)
                ? Robolectric.buildActivity(AndroidMainScreen.class).setup().get() : null);
        // The main screen goes on to the Shared screen.
        Activity shared = Robolectric.buildActivity(SharedScreen.class, TestServer.awaitNextActivity(main)).setup().get();
        AlbumScreensTest.answerDialog(null);
        // Polls until the joined album is known locally under the server's label id.
        Label joined = await(() -> controller.getLabels().getLabelByGuid(album));

        controller.getDisplayManager().showLabel(joined);
        // showLabel makes the Shared screen start the album screen; that intent is what the tests
        // open.
        return TestServer.awaitNextActivity(shared);
    }

    @Test
    public void screenLinkOpensItsScreenOnceTheHomeHasTheStoragePermission() throws Exception {
        Activity splash = Robolectric.buildActivity(AndroidSplashScreen.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost/client-action/screen/?action=settings-upload"))).setup().get();
        // the splash goes on as without the link (the new user's terms), keeping the link's screen for the home
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), awaitNextActivity(splash).getComponent().getClassName());
        Activity home = Robolectric.buildActivity(AndroidMainScreen.class).setup().get();
        // a new install holds no storage permission: the home asks for it and opens nothing before
        ((AlertDialog) await(ShadowDialog::getLatestDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] asked = await(() -> shadowOf(home).getLastRequestedPermission()).requestedPermissions;
        // Dropped: the first started activity is the permission request itself; asserting null
        // next shows nothing else opened before the grant.
        shadowOf(home).getNextStartedActivity(); // Android's permission request
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The callback is called directly with request code 0 and grant codes, after the
        // permissions are granted on the application.
        home.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the home open the link's screen, the watch folder selection.
        Intent toFolders = awaitNextActivity(home);
        assertEquals(AndroidWatchfolderSelectionScreen.class.getName(), toFolders.getComponent().getClassName());
    }
}
