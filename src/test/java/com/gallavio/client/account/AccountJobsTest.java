/*
 * Exercises the account settings screens, the plan screens and the account-level jobs in
 * Robolectric against a TestServer that is started and signed in before each test and stopped
 * after it. Server state is seeded or checked either through http, which acts as a second client
 * with its own session, or through server.call with the user's credentials. Screens are built with
 * Robolectric, driven by clicks and menu items, and then polled with await, because the jobs
 * finish asynchronously. Client-side results are read back through the Configuration, the
 * Controller singleton and handlers built on its configuration.
 */
package com.gallavio.client.account;

import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.HomeGalleryTest;
import com.gallavio.android.activities.SearchTest;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.android.jobs.MediaJobsTest;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.Device;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.zefiro.PurchaseSinglePlan;
import com.jazz.androidsync.R;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs against the replacement server: storage and trash, profile/devices/server caps, plans. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A fresh server for each test: signIn starts it and stopServer stops it, so no state carries
     * over between tests.
     */
    private TestServer server;
    /**
     * Session cookie of the second client, null until the first http call of a test; JUnit 4 makes
     * a new instance per test, so every test logs in again.
     */
    private String cookie;

    /**
     * The server must be running before TestServer.signIn, which signs the app in against it.
     */
    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    /**
     * JUnit runs this even when the test fails, so the server does not outlive its test.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** The storage tab shows used space and trash; emptying the trash from the menu empties it on the server. */
    @Test
    public void storageTabShowsQuotaAndEmptiesTrash() throws Exception {
        // Uploads 2048 zero bytes as a.jpg through the second session; the server answers with the
        // new picture's id under data.id.
        String id = new JSONObject(http("POST", "/sapi/upload/picture?action=save&name=a.jpg", new byte[2048]))
                .getJSONObject("data").getString("id");
        // Soft-deletes that picture, so the trash holds one item of 2048 bytes before the screen
        // opens.
        http("POST", "/sapi/media/picture?action=delete&softdelete=true", ("{\"data\":{\"pictures\":[\"" + id + "\"]}}").getBytes());

        // Tab id 1 is the tab this test reads the storage views from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidAccountSettingsScreen.class)
                .putExtra(AndroidAccountSettingsScreen.AccountSettingsScreenIntentBuilder.TABID_PARAM, 1);
        // setup() drives the activity through create, start and resume, so its views exist when
        // they are looked up.
        ActivityController<AndroidAccountSettingsScreen> c = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, intent).setup();
        AndroidAccountSettingsScreen screen = c.get();
        // The quota arrives asynchronously; the wait ends once the trash size text is present and
        // contains a "2", whatever its exact format.
        await(() -> {
            TextView trash = screen.findViewById(R.id.account_settings_storage_size_trash);
            return trash != null && trash.getText().toString().contains("2");
        });
        // The configuration keeps the trashed size in bytes: exactly the 2048 uploaded.
        assertEquals(2048, AppInitializer.i(screen).getConfiguration().getOldSpaceSoftDeleted());
        // Only the first character of the storage title is compared.
        assertEquals("5", ((TextView) screen.findViewById(R.id.account_settings_storage_size_title)).getText().toString().substring(0, 1));

        // The empty-trash menu item asks for confirmation; the positive button of that dialog
        // starts the job.
        shadowOf(screen).clickMenuItem(R.id.menu_account_storage_empty_trash);
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until its soft-deleted size reaches 0; any exception during a poll
        // counts as not yet, so a failing request is retried until await gives up.
        await(() -> {
            try {
                return new JSONObject(http("GET", "/sapi/media?action=get-storage-space", null)).getJSONObject("data").getLong("softdeleted") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The locally kept trash count drops to zero too.
        assertEquals(0, new AccountQuotaHandler(AppInitializer.i(screen).getConfiguration()).getAllTrashedItemsCount());
        // One item was trashed above, so the toast reports one item.
        await(() -> "1 item deleted from the trash".equals(ShadowToast.getTextOfLatestToast()));
        // A second empty with nothing in the trash shows a different toast.
        shadowOf(screen).clickMenuItem(R.id.menu_account_storage_empty_trash);
        await(() -> "The trash is empty".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The storage tab of a paid user: terminating the subscription cancels it on the server, and the tab shows the free plan. */
    @Test
    public void terminatingThePaidPlanLeavesTheFreeOne() throws Exception {
        // The plan is made paid before the screen is built, so its first load sees the paid plan.
        server.setPaid();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidAccountSettingsScreen.class)
                .putExtra(AndroidAccountSettingsScreen.AccountSettingsScreenIntentBuilder.TABID_PARAM, 1);
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, intent).setup().get();
        // The same panel view is checked before and after terminating, so the wait below tracks
        // that one view.
        View active = screen.findViewById(R.id.account_settings_active_subscription);
        await(() -> active.getVisibility() == View.VISIBLE);
        assertEquals("Premium", ((TextView) active.findViewById(R.id.subscription_title)).getText().toString());

        // Terminating asks for confirmation; its positive button cancels the plan.
        screen.findViewById(R.id.account_settings_terminate_subscription).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the panel to hide and the storage title to show the free plan's size
        // again.
        await(() -> active.getVisibility() == View.GONE && ((TextView) screen.findViewById(R.id.account_settings_storage_size_title))
                .getText().toString().startsWith("5"));
        // Reads the plan directly from the server with the user's credentials, independent of the
        // client's state.
        assertEquals("free", server.call(TestServer.USER, TestServer.PASSWORD, "GET", "/sapi/subscription?action=get", null)
                .getJSONObject("data").getString("plan"));
    }

    /** The single-plan offer, as the startup flow opens it: its buy button reads as a button. */
    @Test
    public void singlePlanOfferHasABuyButton() throws Exception {
        // The offer is built from its own intent builder, as the startup flow does.
        Activity offer = Robolectric.buildActivity(PurchaseSinglePlan.class,
                PurchaseSinglePlan.getIntentBuilder().build(RuntimeEnvironment.getApplication())).setup().get();
        // TestServer.views gathers Button views under the decor view; the first one is the buy
        // button.
        assertEquals("Buy", ((Button) TestServer.views(offer.getWindow().getDecorView(), Button.class).get(0))
                .getText().toString());
    }

    /** Sign-in stored the server caps (the sapiversion gate); the profile is read back; a desktop that synced is listed. */
    @Test
    public void profileDevicesAndServerCaps() throws Exception {
        // The configuration stored at sign-in holds the server caps the next assertions read.
        Configuration configuration = Controller.getInstance().getConfiguration();
        ServerCaps caps = ServerCaps.from(configuration);
        assertEquals("22.0.0.3", caps.getSapiVersion().toString());
        assertTrue(caps.isSupported(ServerCaps.Feature.PURCHASE_UPON_SIGNUP));
        assertTrue(caps.isSupported(ServerCaps.Feature.GET_VALIDATION_STATUS_API));
        // the gate: purchase upon signup in [20.0.1.12, 21) and from 22.0.0.3 on (build numbers cut)
        assertTrue(caps("20.0.1.12-77").isSupported(ServerCaps.Feature.PURCHASE_UPON_SIGNUP));
        // A 21.x server falls between the two ranges, so the feature is off.
        assertFalse(caps("21.0.0.1").isSupported(ServerCaps.Feature.PURCHASE_UPON_SIGNUP));
        // A 19.4 server is checked against a different feature, which it lacks.
        assertFalse(caps("19.4").isSupported(ServerCaps.Feature.PIC_OF_THE_DAY));

        // The profile read back belongs to the signed-in user.
        assertEquals(TestServer.USER, new ProfileHelper(Controller.getInstance()).getUserProfile().getUserid());

        // Saving an activity with a deviceid through the second session makes the server list that
        // device.
        http("POST", "/sapi/activity?action=save", "{\"data\":{\"deviceid\":\"fol-desk1\",\"activities\":[{\"source\":\"sapi\"}]}}".getBytes());
        // The refresh is asynchronous, so the list is awaited before it is read.
        Controller.getInstance().getDevices().refreshDevices();
        await(() -> !Controller.getInstance().getDevices().getDevices().isEmpty());
        List<Device> devices = Controller.getInstance().getDevices().getDevices();
        // The synced device is the first entry of the list.
        assertEquals("fol-desk1", devices.get(0).getDeviceId());
    }

    /** The profile tab: a new email with a wrong password is refused; with the right one it is saved, and a second save (no phone number) too. */
    @Test
    public void profileWithAWrongPasswordIsRefusedAndTwoSavesKeep() throws Exception {
        // Built without extras; the test waits for the Email field, which the profile tab shows.
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        // field returns null until the layout with that hint exists.
        await(() -> field(screen, "Email") != null);
        field(screen, "Email").setText("ann@example.com");
        // The same save runs twice, first with a wrong password and then with the right one; only
        // the expected server value differs.
        for (String password : new String[]{"wrong", TestServer.PASSWORD}) {
            // Clears toasts so a refusal toast from the first round cannot end the second round's
            // wait.
            ShadowToast.reset();
            // Keeps the current dialog so the wait below ends only when a new password dialog
            // appears.
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm);
            await(() -> ShadowDialog.getLatestDialog() != before);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_edit_text)).setText(password);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Either outcome ends the wait: the refusal toast or the new email in the
            // configuration.
            await(() -> "Your profile could not be saved.".equals(ShadowToast.getTextOfLatestToast())
                    || "ann@example.com".equals(Controller.getInstance().getConfiguration().getEmail()));
            // The server keeps an empty email after the wrong password and the new one after the
            // right password.
            assertEquals(password.equals("wrong") ? "" : "ann@example.com", server.call(TestServer.USER, TestServer.PASSWORD, "GET",
                    "/sapi/profile?action=get", null).getJSONObject("data").getJSONObject("user").getJSONObject("generic").getString("useremail"));
        }
        // The second save is awaited through the configuration's first name; no password dialog is
        // answered here.
        field(screen, "First name").setText("Anna");
        shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm);
        await(() -> "Anna".equals(Controller.getInstance().getConfiguration().getFirstName()));
    }

    /** The account picture's "Choose a profile picture": its search lists the phone's photo that matches, and none for no match. */
    @Test
    public void profilePictureChooserSearchListsTheMatchingPhoto() throws Exception {
        // Registers the fake media store under MediaStore.AUTHORITY, so media queries reach it.
        Robolectric.setupContentProvider(MediaJobsTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        // Adds two camera photos to the local gallery, one matching the query below and one not.
        for (String name : new String[] {"beach.jpg", "city.jpg"}) {
            localOperationsHandler(gallery()).handleAddOrUpdateOperation(MediaJobsTest.cameraPhoto(name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg"));
        }
        AndroidAccountSettingsScreen settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        // The account picture view is awaited before it is clicked.
        await(() -> settings.findViewById(R.id.account_imageview) != null);
        settings.findViewById(R.id.account_imageview).performClick();
        // The click starts the picture screen; TestServer.awaitNextActivity supplies its intent so
        // it can be built here.
        ActivityController<AndroidEditPictureAccountScreen> c = Robolectric.buildActivity(AndroidEditPictureAccountScreen.class, TestServer.awaitNextActivity(settings)).setup();
        // The first fragment is the full source view whose adapter backs the grid.
        CursorRVAdapter grid = (CursorRVAdapter) ((AndroidFullSourceView) c.get().getSupportFragmentManager().getFragments().get(0)).getMetadataAdapter();
        SearchView search = (SearchView) shadowOf(c.get()).getOptionsMenu().findItem(R.id.menuid_search).getActionView();
        // The query is set without submitting; idle(500) lets the search run before the names are
        // read.
        search.setQuery("beach", false);
        idle(500);
        // SearchTest.names renders the grid's names as a list string: only the matching photo.
        assertEquals("[beach.jpg]", SearchTest.names(grid));
        search.setQuery("zebra", false);
        idle(500);
        // A query with no match leaves the grid empty.
        assertEquals("[]", SearchTest.names(grid));

        // the phone turns: a tap on a photo still picks it
        AndroidEditPictureAccountScreen turned = c.recreate().get();
        // recreate() replaces the activity, so the fragment and its controller are looked up
        // again.
        AndroidFullSourceView page = (AndroidFullSourceView) turned.getSupportFragmentManager().getFragments().get(0);
        SearchTest.names((CursorRVAdapter) page.getMetadataAdapter());
        ((RecyclerView) TestServer.views(page.getView(), RecyclerView.class).get(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // idle(300) lets the click's selection reach the action mode before its title is read.
        idle(300);
        // The action mode title confirms the tapped photo was picked.
        assertEquals("Picture selected", ((AndroidFullSourceViewController) page.getController()).getActionMode().getTitle().toString());
    }

    /** The phone turns on the profile tab: the account picture of the screen turned away is let go. */
    @Test
    public void turnedAwayProfilePictureIsLetGo() throws Exception {
        // Built without extras; the account picture view shows the profile tab has loaded.
        ActivityController<AndroidAccountSettingsScreen> c = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup();
        await(() -> c.get().findViewById(R.id.account_imageview) != null);
        // A weak reference, so the test itself does not keep the old fragment alive.
        WeakReference<ChooseProfilePictureFragment> old = new WeakReference<>(
                HomeGalleryTest.find(c.get().getSupportFragmentManager().getFragments(), ChooseProfilePictureFragment.class));
        c.recreate();
        // Collects garbage on each poll until the old fragment is gone, or await fails after its
        // 50 rounds.
        await(() -> {
            System.gc();
            return old.get() == null;
        });
    }

    /**
     * Finds the TextInputLayout whose hint equals the given text and returns its EditText, or null
     * when no such layout is shown yet.
     */
    private static EditText field(AndroidAccountSettingsScreen screen, String hint) {
        for (View v : TestServer.views(screen.getWindow().getDecorView(), TextInputLayout.class)) {
            // String.valueOf turns a null hint into "null", so a layout without a hint never
            // matches.
            if (hint.equals(String.valueOf(((TextInputLayout) v).getHint()))) {
                return ((TextInputLayout) v).getEditText();
            }
        }
        return null;
    }

    /** The plans are listed; buying the paid one is refused (no billing), and the plan stays free. */
    @Test
    public void paidPlanIsRefused() throws Exception {
        // The updatePlan action opens the plan chooser in the mode this test checks.
        Intent intent = new Intent("updatePlan").setClass(RuntimeEnvironment.getApplication(), AndroidChooseSubscriptionScreen.class);
        AndroidChooseSubscriptionScreen screen = Robolectric.buildActivity(AndroidChooseSubscriptionScreen.class, intent).setup().get();
        // The first ListView in the window holds the plans.
        ListView plans = (ListView) TestServer.views(screen.getWindow().getDecorView(), ListView.class).get(0);
        // Waits for the adapter to list both plans; position 1 is the paid one.
        await(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
        assertEquals("Premium", plans.getAdapter().getItem(1));

        // Clicks position 1 with id 1; the view argument is null.
        plans.performItemClick(null, 1, 1);
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names both the chosen and the current plan.
        assertEquals("Premium replaces your current plan Free. Continue?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new, showing dialog whose message is the refusal.
        await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).equals("Your plan could not be changed: A plan is needed."));

        // The subscription the client keeps in its configuration stays free.
        assertEquals("free", new SubscriptionHandler(Controller.getInstance().getConfiguration()).getCurrentSubscriptionInfo().getPlan());
    }

    /**
     * Returns an empty string when the dialog has no message view, so the comparisons in the waits
     * never see null.
     */
    private static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Builds caps from a SystemInformationModel parsed from JSON that holds only the sapiversion,
     * so only the version decides each feature.
     */
    private static ServerCaps caps(String sapiVersion) throws Exception {
        return ServerCaps.from(SystemInformationModel.fromJSON(new JSONObject("{\"sapiversion\":\"" + sapiVersion + "\"}")));
    }

    /**
     * Up to 50 rounds: each advances the main looper by 100 ms of shadow time and sleeps 100 ms of
     * real time for background threads, about 5 s in all. The condition is checked again after the
     * loop and fails the test with "timed out" if it still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A call as another client of the same user (a session of its own). */
    private String http(String method, String path, byte[] body) throws Exception {
        // Logs in once per test; later calls reuse the cookie.
        if (cookie == null) {
            HttpURLConnection login = (HttpURLConnection) new URL(server.url("/sapi/login?action=login")).openConnection();
            login.setRequestMethod("POST");
            // Basic authentication: Base64 of user:password in UTF-8.
            login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (TestServer.USER + ":" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8)));
            // Opening and closing the output stream sends the POST with an empty body.
            login.setDoOutput(true);
            login.getOutputStream().close();
            assertEquals(200, login.getResponseCode());
            // Keeps only the name=value part of the cookie, dropping the attributes after the
            // first ';'.
            cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        c.setRequestMethod(method);
        // Every request carries the session cookie.
        c.setRequestProperty("Cookie", cookie);
        // A null body sends no request body at all.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Any status but 200 fails the test here.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            // Reads until read returns -1 at the end of the stream; the loop also stops on 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // The body is decoded as UTF-8 JSON text for the callers to parse.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
