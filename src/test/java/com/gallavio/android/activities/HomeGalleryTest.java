/*
 * Drives the app's screens under Robolectric against a local TestServer. Before each test the
 * device is marked on Wi-Fi, the server is started and storage access is granted; most tests then
 * pass through signInToHome to reach the main screen. The tests cover gallery and Files listings,
 * the photo viewer's swipe, favorite, save and delete actions, the naming of saved copies, tabs
 * across a screen turn, refused storage and logout. Shared helpers build JPEG bytes, upload or
 * delete server items as another device would, find fragments, tabs and menu titles, and run
 * pending jobs. FakeMediaStore answers MediaStore queries with the one camera photo a test sets.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.TestDevice.runStartedService;
import static com.gallavio.android.TestDevice.startJob;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.jobs.media.transfer.download.DownloadService;
import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen after sign-in: the gallery lists the server's and the device's photos; the source tabs; logout leads back to welcome. */
@RunWith(RobolectricTestRunner.class)
public class HomeGalleryTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        onWifi(RuntimeEnvironment.getApplication());
        server = TestServer.start();
        // Granted for every test; refusedStorageWarnsThatTheAppCloses denies both permissions
        // again before it signs in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void galleryListsServerAndDevicePhotosAndServerVideo() throws Exception {
        // Both server items exist before sign-in, so they are already on the server when the
        // gallery first loads after signing in.
        String beach = uploadFromAnotherDevice(server, "beach.jpg");
        server.call("POST", "/sapi/upload/video?action=save&name=clip.mp4", new byte[2000]);
        Activity home = signInToHome();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        // A real 64x48 JPEG, so its size and dimensions match what FakeMediaStore reports for it.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The static field must be set before the provider answers queries, because value() reads
        // it.
        FakeMediaStore.photo = photo;
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        // The device photo and the server items reach the gallery only through these jobs; each is
        // started through its own service class.
        runJobsScheduledNow();
        GalleryChronologicalView gallery = find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        // Polls for up to 50 rounds of 100 ms until three items are listed, and does not fail on
        // its own; with too few items, the name assertion below fails instead.
        for (int i = 0; i < 50 && gallery.getMetadataAdapter().getItemCount() < 3; i++) {
            idle(100);
        }
        // Each cursor row's _id keys into the gallery plugin's metadata table, which holds the
        // item's name.
        Cursor items = ((CursorRVAdapter) gallery.getMetadataAdapter()).getCursor();
        Table metadata = ((MediaSourcePlugin) AppInitializer.i(home).getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID))
                .getMetadataTable();
        TreeSet<String> names = new TreeSet<>();
        for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(items.getLong(items.getColumnIndex("_id")), metadata);
            names.add(item.getStringField(item.getColIndexOrThrow("name")));
        }
        // A TreeSet makes the check independent of gallery order; under String ordering the
        // upper-case "IMG_1.jpg" sorts before "beach.jpg".
        assertEquals("[IMG_1.jpg, beach.jpg, clip.mp4]", names.toString());
        // the grid's aspect ratio (width / height, times 10000) of the 64x48 server photo
        assertEquals(13333L, MediaMetadataUtils.getItemLongValue("thumbnail_aspect_ratio",
                MediaMetadataUtils.retrieveItemTuple(gallery().getGuidsIdsMapping().get(beach), metadata)).longValue());
    }

    @Test
    public void filesTabListsServerDocumentsWhichOpen() throws Exception {
        // The modification date is epoch milliseconds; the viewer check below formats the same
        // value through the app's own localization, so it matches whatever date format the OS
        // settings give.
        server.call("POST", "/sapi/upload/file?action=save&name=report.pdf&modificationdate=1500000000000", new byte[100]);
        Activity home = signInToHome();
        List<View> rows = filesTabRows(home);
        idle(200);
        assertEquals("report.pdf", ((TextView) rows.get(0).findViewById(R.id.filethumbnail_lblname)).getText().toString());
        rows.get(0).performClick();
        // awaitNextActivity returns the intent the row tap started; the viewer activity is built
        // from it.
        Activity viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, awaitNextActivity(home)).setup().get();
        idle(300);
        String modified = AppInitializer.i(home).getController().getLocalization().getDateFormattedLikeOSSettings(1500000000000L);
        // Every TextView is searched for the formatted date, so the check does not depend on which
        // view shows it.
        assertTrue(TestServer.views(viewer.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(text -> modified.equals(((TextView) text).getText().toString())));
        viewer.findViewById(R.id.fileprev_btnopen).performClick();
        // The Open button downloads the file through DownloadService, which the test runs itself
        // before the viewer can start the opening intent.
        runStartedService(viewer.getApplication(), DownloadService.class);
        Intent open = await(() -> shadowOf(viewer).getNextStartedActivity());
        // Action and type are joined into one string so that a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " " + open.getType());
    }

    /** The Files tab, refreshed from the server: its rows. */
    static List<View> filesTabRows(Activity home) throws Exception {
        // The bottom bar's child index comes from the controller's position for DOCS_WIDGET rather
        // than a fixed number.
        int filesTab = AppInitializer.i(home).getController().getMainScreenController()
                .getWidgetIdPosition(MainScreenController.WidgetId.DOCS_WIDGET);
        ((ViewGroup) home.findViewById(R.id.bb_bottom_bar_outer_container)).getChildAt(filesTab).performClick();
        // Only the Files plugin is refreshed, so rows appear without waiting for a scheduled
        // refresh.
        AppInitializer.i(home).getController().getRefreshTrigger().refresh(true,
                Collections.singletonList((MediaSourcePlugin) AppInitializer.i(home).getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID)));
        // nonEmpty maps an empty list to null, the "not yet" value every await here uses, so this
        // returns once at least one row is shown.
        return await(() -> nonEmpty(TestServer.views(home.getWindow().getDecorView(), FileRowThumbnailView.class)));
    }

    @Test
    public void tappedPhotoOpensInTheViewerWhichSwipesAndActsOnIt() throws Exception {
        Activity home = signInToHome();
        refreshedServerPhoto(server, "a.jpg", jpeg());
        // Two photos give the viewer a second page to swipe to.
        refreshedServerPhoto(server, "b.jpg", jpeg());
        GalleryChronologicalView gallery = find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        List<View> thumbs = await(() -> nonEmpty(TestServer.views(gallery.getView(), MediaBaseThumbnailView.class)));
        thumbs.get(0).performClick();
        MediaBaseThumbnailView tapped = (MediaBaseThumbnailView) thumbs.get(0);
        AndroidOpenItemScreen viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, awaitNextActivity(home))
                .setup().get();
        idle(300);
        assertEquals(tapped.getItemId(), ((SourceHolderFragment) viewer.getCurrentFragment()).getItemId());
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        // A new server photo is not a favorite, so only "Add to favorites" of the two toolbar
        // items shows.
        assertEquals("[Add to favorites]", visibleTitles(toolbar.getMenu(), R.id.menuid_favorites, R.id.menuid_non_favorites));
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        pager.beginFakeDrag();
        // A negative drag of 80% of the pager's width moves toward the next page; page 1 is
        // expected after the frames below.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        // the swipe ends as the frames after it are drawn
        for (int i = 0; i < 8; i++) {
            idle(100);
            viewer.getWindow().getDecorView().draw(new Canvas());
        }
        assertEquals(1, pager.getCurrentItem());
        SourceHolderFragment page = (SourceHolderFragment) viewer.getCurrentFragment();
        Table metadata = gallery().getMetadataTable();
        Menu bottom = ((ActionMenuView) viewer.findViewById(R.id.bottomtoolbar)).getMenu();
        bottom.performIdentifierAction(R.id.menuid_fragment_info, 0);
        // The info action makes the shown page's info panel visible.
        assertEquals(View.VISIBLE, page.infoPanel.getVisibility());
        bottom.performIdentifierAction(R.id.menuid_fragment_share, 0);
        // The share submenu has entries once share is chosen.
        assertTrue(bottom.findItem(R.id.menuid_fragment_share).getSubMenu().size() > 0);
        // The bottom bar's favorite item changes at once ("at once"), while the stored favorite
        // flag and the toolbar title are checked only after 3.5 s of idling.
        toolbar.getMenu().performIdentifierAction(R.id.menuid_non_favorites, 0);
        assertEquals("at once", "[Favorite]", visibleTitles(bottom, R.id.menuid_fragment_mark_favorite, R.id.menuid_fragment_mark_non_favorite));
        idle(3500);
        assertTrue(MediaMetadataUtils.isFavorite(MediaMetadataUtils.retrieveItemTuple(page.getItemId(), metadata)));
        assertEquals("[Remove from favorites]", visibleTitles(toolbar.getMenu(), R.id.menuid_favorites, R.id.menuid_non_favorites));
        assertEquals("[Favorite]", visibleTitles(bottom, R.id.menuid_fragment_mark_favorite, R.id.menuid_fragment_mark_non_favorite));
        bottom.performIdentifierAction(R.id.menuid_fragment_add_to_album, 0);
        assertEquals(AndroidLabelPickerScreen.class.getName(), awaitNextActivity(viewer).getComponent().getClassName());
        // Edit stays hidden on the free plan that this test account has.
        assertFalse("no Edit on the free plan", bottom.findItem(R.id.menuid_fragment_edit).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menuid_savetogallery, 0);
        // Save to gallery runs through DownloadService; with no file of that name on the phone,
        // the saved file keeps the item's own name.
        runStartedService(viewer.getApplication(), DownloadService.class);
        Tuple shown = MediaMetadataUtils.retrieveItemTuple(page.getItemId(), metadata);
        assertEquals(shown.getStringField(shown.getColIndexOrThrow("name")), new File(MediaMetadataUtils.getItemPath(shown)).getName());
        toolbar.getMenu().performIdentifierAction(R.id.menuid_delete, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? true : null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> new String(server.call("GET", "/sapi/media/picture?action=count&onlysoftdelete=true", null),
                StandardCharsets.UTF_8).contains("\"count\":1") ? true : null);
        // the deleted item leaves the viewer, which shows the one left
        await(() -> MediaMetadataUtils.retrieveItemTuple(page.getItemId(), metadata) == null ? true : null);
        // After the delete one page is left, and the viewer is back on the tapped photo.
        await(() -> pager.getAdapter().getCount() == 1 ? true : null);
        assertEquals(tapped.getItemId(), ((SourceHolderFragment) viewer.getCurrentFragment()).getItemId());
        // a newer photo from a refresh leaves the viewer on its item; one gone and another come are read again
        Tuple newer = refreshedServerPhoto(server, "c.jpg", jpeg());
        // The added photo makes two pages without moving the viewer off the tapped item.
        await(() -> pager.getAdapter().getCount() == 2 ? true : null);
        assertEquals(tapped.getItemId(), ((SourceHolderFragment) viewer.getCurrentFragment()).getItemId());
        // c is removed on the server and d is added; once page 0 holds d, the pager has read both
        // changes.
        deleteFromAnotherDevice(server, newer);
        long newest = refreshedServerPhoto(server, "d.jpg", jpeg()).getKey();
        await(() -> ((SourceHolderFragment) ((CursorFragmentStatePagerAdapter) pager.getAdapter()).getFragment(0)).getItemId() == newest ? true : null);
        // two gone in one refresh, the shown one and the one before it: the viewer goes on to the one after it
        Long next = refreshedServerPhoto(server, "e.jpg&creationdate=2000", jpeg()).getKey();
        refreshedServerPhoto(server, "f.jpg&creationdate=1000", jpeg());
        await(() -> pager.getAdapter().getCount() == 4 ? true : null);
        assertEquals(tapped.getItemId(), ((SourceHolderFragment) viewer.getCurrentFragment()).getItemId());
        // Example: with pages [d, tapped, e, f] and the tapped photo shown, d and the tapped photo
        // are deleted in one refresh. That leaves [e, f], and the viewer shows e, saved in next.
        deleteFromAnotherDevice(server, MediaMetadataUtils.retrieveItemTuple(newest, metadata),
                MediaMetadataUtils.retrieveItemTuple(tapped.getItemId(), metadata));
        AppInitializer.i(viewer).getController().getRefreshTrigger().refresh(true, Collections.singletonList(gallery()));
        await(() -> pager.getAdapter().getCount() == 2 ? true : null);
        assertEquals(next, ((SourceHolderFragment) viewer.getCurrentFragment()).getItemId());
        // the viewer closes when the last ones are deleted
        for (int left = 1; left >= 0; left--) {
            // Clears the last dialog, so the await below sees the new confirmation and not the one
            // already answered.
            ShadowDialog.reset();
            toolbar.getMenu().performIdentifierAction(R.id.menuid_delete, 0);
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? true : null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // count is an effectively final copy of left for the lambda. With left 1 the pager
            // must drop to one page; with left 0 the viewer must finish.
            int count = left;
            await(() -> (count > 0 ? pager.getAdapter().getCount() == count : viewer.isFinishing()) ? true : null);
        }
    }

    /** Save to gallery of a cloud photo named as a phone's own file keeps that file and saves as "owl(1).jpg". */
    @Test
    public void savedPhotoTakesTheNextFreeNameBesidePhoneFileOfTheSameName() throws Exception {
        Activity home = signInToHome();
        // 80x60 rather than the default 64x48, so the cloud bytes differ from the phone file and
        // the two files can be told apart.
        byte[] cloud = jpeg(80, 60);
        Tuple owl = refreshedServerPhoto(server, "owl.jpg", cloud);
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        byte[] phone = jpeg();
        // Written after the refresh, so the phone file is not an item the gallery brought in.
        Files.write(new File(pictures, "owl.jpg").toPath(), phone); // left by another app
        AndroidOpenItemScreen viewer = PhotoEditorTest.openInViewer(home, (Long) owl.getKey());
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_savetogallery, 0);
        runStartedService(viewer.getApplication(), DownloadService.class);
        assertArrayEquals(phone, Files.readAllBytes(new File(pictures, "owl.jpg").toPath()));
        // The phone's owl.jpg is kept unchanged, and the cloud copy goes to the next free name.
        assertArrayEquals(cloud, Files.readAllBytes(new File(pictures, "owl(1).jpg").toPath()));
        Tuple saved = MediaMetadataUtils.retrieveItemTuple(owl.getKey(), gallery().getMetadataTable());
        // The item's stored path follows the renamed file, not the server name.
        assertEquals("owl(1).jpg", new File(MediaMetadataUtils.getItemPath(saved)).getName());
    }

    /** Storage refused at the home screen: the warning tells that the app closes, and "Not now" closes it. */
    @Test
    public void refusedStorageWarnsThatTheAppCloses() throws Exception {
        // Denied before sign-in, so the home screen starts without storage access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = signInToHome();
        // The first dialog is a disclaimer; its positive button triggers the permission request.
        AlertDialog disclaimer = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] asked = await(() -> shadowOf(home).getLastRequestedPermission()).requestedPermissions;
        // Answering with denials for both entries leads to a second dialog, which the await below
        // tells apart from the disclaimer by identity.
        home.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog warning = await(() -> ShadowDialog.getLatestDialog() != disclaimer ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("Some permissions were not given. Give them in Settings, or the app closes.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative button ("Not now") closes the app, and the home activity finishes.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> home.isFinishing() ? true : null);
    }

    /** The titles of the menu's items of these ids that show. */
    private static String visibleTitles(Menu menu, int... ids) {
        // Ids missing from the menu or hidden are skipped. Titles keep the order of the ids given,
        // and the list's toString, such as "[Favorite]", is what the assertions compare.
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            if (menu.findItem(id) != null && menu.findItem(id).isVisible()) {
                titles.add(menu.findItem(id).getTitle().toString());
            }
        }
        return titles.toString();
    }

    @Test
    public void innerTabsShowAgainAfterHighlights() throws Exception {
        Activity home = signInToHome();
        ViewGroup tabs = home.findViewById(R.id.bb_bottom_bar_outer_container);
        tabWithText(tabs, "Highlights").performClick();
        idle(200);
        // On Highlights the inner tab layout is GONE; going back to Gallery must make it VISIBLE
        // again.
        assertEquals(View.GONE, home.findViewById(R.id.tablayout).getVisibility());
        tabWithText(tabs, "Gallery").performClick();
        idle(200);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tablayout).getVisibility());
    }

    /** The gallery's folders, turned on then off by its controller off the UI thread (as a refresh does), end off. */
    @Test
    public void foldersFollowTheLastRequestMadeOffTheUiThread() throws Exception {
        Activity home = signInToHome();
        GalleryChronologicalView gallery = find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        // Turning folders on and then off, then reloading, from a worker thread, as a refresh
        // would do.
        Thread refresh = new Thread(() -> {
            gallery.getController().filterFromRootFolder();
            gallery.getController().cancelFilter(ViewFilter.ID.FOLDER);
            gallery.getController().reloadDataSetAndUpdateView();
        });
        refresh.start();
        // join and then idle, so that any UI work posted from the thread has run before the check.
        refresh.join();
        idle(200);
        // The adapters are private fields of AndroidFullSourceView, so they are read by reflection
        // from the gallery fragment.
        Field sections = AndroidFullSourceView.class.getDeclaredField("fulldataAdapter");
        Field folders = AndroidFullSourceView.class.getDeclaredField("foldersRVAdapter");
        sections.setAccessible(true);
        folders.setAccessible(true);
        // Folders must not be active after the last request turned them off.
        assertFalse(((MultipleRVAdapterWrapper) sections.get(gallery)).isActive(
                (MultipleRVAdapterWrapper.ViewTypeMappedAdapter) folders.get(gallery)));
    }

    /** A turn recreates the home screen: it stays on the Gallery tab, which lists its photo. */
    @Test
    public void turningThePhoneKeepsTheGalleryTabListingItsPhoto() throws Exception {
        uploadFromAnotherDevice(server, "beach.jpg");
        Activity home = signInToHome();
        // The refresh loads the uploaded photo before the turn, so the recreated screen has an
        // item to show.
        AppInitializer.i(home).getController().getRefreshTrigger().refresh(true, Collections.singletonList(gallery()));
        home.recreate();
        idle(200);
        // recreate makes a new activity, so the test takes the current main screen from the
        // controller rather than using home.
        FragmentActivity turned = (FragmentActivity) AppInitializer.i(home).getController().getMainScreenController().getMainScreen();
        GalleryChronologicalView gallery = find(turned.getSupportFragmentManager().getFragments(), GalleryChronologicalView.class);
        await(() -> gallery.getMetadataAdapter().getItemCount() == 1 ? true : null);
        // The check needs a new instance and a visible gallery that still lists exactly one item.
        assertTrue(home != turned && gallery.isVisible());
    }

    /** Back from Music shows Gallery and a tap on Music shows Music; after a turn on Music, Back shows Gallery. */
    @Test
    public void tabBarAndBackFollowTheShownTab() throws Exception {
        Activity home = signInToHome();
        MainScreenController tabs = AppInitializer.i(home).getController().getMainScreenController();
        tabWithText(home.findViewById(R.id.bb_bottom_bar_outer_container), "Music").performClick();
        // Back from Music shows Gallery; the second Music tap must then show Music again.
        home.onBackPressed();
        tabWithText(home.findViewById(R.id.bb_bottom_bar_outer_container), "Music").performClick();
        // Fragment tags end with the widget id, so the shown tab is identified by its tag suffix.
        String musicTag = ((Fragment) tabs.getCurrentTab()).getTag();
        assertTrue(musicTag, musicTag.endsWith("_MUSIC_WIDGET"));
        home.recreate();
        idle(200);
        MainScreenController turned = AppInitializer.i(home).getController().getMainScreenController();
        ((Activity) turned.getMainScreen()).onBackPressed();
        String galleryTag = ((Fragment) turned.getCurrentTab()).getTag();
        assertTrue(galleryTag, galleryTag.endsWith("_GALLERY_WIDGET"));
    }

    static View tabWithText(ViewGroup tabs, String text) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each bar child is cast to TextView, so a child of another kind throws
            // ClassCastException; no match throws AssertionError naming the tab.
            if (text.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + text);
    }

    @Test
    public void logoutFromAccountSettingsReturnsToWelcome() throws Exception {
        signInToHome();
        Activity settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_account_profile_logout);
        // Running the main looper shows the logout confirmation before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = awaitNextActivity(settings);
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());
        // After logout the configuration marks the credentials check as pending.
        assertEquals(true, AppInitializer.i(settings).getConfiguration().isCredentialsCheckPending());
    }

    public static Activity signInToHome() throws Exception {
        // TestServer.signIn returns the intent to the terms screen. Each later screen is built
        // from the intent its predecessor started: terms, then email request, then main screen.
        Intent toTerms = TestServer.signIn(TestServer.PASSWORD);
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        terms.findViewById(R.id.terms_btnaccept).performClick();
        Activity email = Robolectric.buildActivity(AndroidEmailRequestScreen.class, awaitNextActivity(terms)).setup().get();
        ((EditText) email.findViewById(R.id.emailrequestscreen_lblemail)).setText("ann@example.com");
        email.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        return Robolectric.buildActivity(AndroidMainScreen.class, awaitNextActivity(email)).setup().get();
    }

    /** Runs the jobs the app scheduled to run now (refresh, auto import) through their services. */
    private static void runJobsScheduledNow() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> now = new ArrayList<>();
        // Polls for up to 50 rounds of 100 ms until four jobs qualify. The list is cleared each
        // round, so only the last poll counts, and fewer than four are run if the rounds run out.
        for (int i = 0; i < 50 && now.size() < 4; i++) {
            idle(100);
            now.clear();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // Runs only one-shot jobs with no minimum latency and no content-URI trigger;
                // periodic, delayed and media-change jobs are left pending.
                if (!job.isPeriodic() && job.getMinLatencyMillis() == 0 && job.getTriggerContentUris() == null) {
                    now.add(job);
                }
            }
        }
        for (JobInfo job : now) {
            startJob(Class.forName(job.getService().getClassName()).asSubclass(JobService.class), job);
        }
    }

    /**
     * Depth-first search: each fragment is tested before its child fragments, and those before the
     * next sibling. Returns the first match, or null if none is found.
     */
    public static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static String uploadFromAnotherDevice(TestServer server, String name) throws Exception {
        return server.upload(name, jpeg());
    }

    /** Another device deletes the photos on the server. */
    static void deleteFromAnotherDevice(TestServer server, Tuple... photos) throws Exception {
        // Builds {"data":{"pictures":["g1","g2"]}} from each photo's guid, so one call deletes
        // them all.
        String guids = Arrays.stream(photos).map(photo -> "\"" + MediaMetadataUtils.getItemGuid(photo) + "\"").collect(Collectors.joining(","));
        server.call("POST", "/sapi/media/picture?action=delete", ("{\"data\":{\"pictures\":[" + guids + "]}}").getBytes());
    }

    /** A 64x48 JPEG photo. */
    static byte[] jpeg() throws Exception {
        return jpeg(64, 48);
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An unpainted TYPE_INT_RGB image is all black. Different sizes still give different bytes
        // because the dimensions are part of the encoded JPEG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static <T> List<T> nonEmpty(List<T> list) {
        return list.isEmpty() ? null : list;
    }

    /** MediaStore's provider on this device: the one photo the camera wrote. */
    public static class FakeMediaStore extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection gets _ID and DATA as its columns.
            String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only URIs under the external images URI get the photo's row; any other query gets an
            // empty cursor with the same columns.
            if (!uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                return cursor;
            }
            List<Object> row = new ArrayList<>();
            for (String column : columns) {
                row.add(value(column));
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Date added and modified are in seconds, date taken in milliseconds; for example,
         * lastModified 1500000000123 gives 1500000000 and 1500000000123. Width and height match
         * the 64x48 file the test writes, and columns not listed are null.
         */
        private static Object value(String column) {
            switch (column) {
                case MediaStore.MediaColumns._ID: return 1;
                case MediaStore.MediaColumns.DATA: return photo.getAbsolutePath();
                case MediaStore.MediaColumns.SIZE: return photo.length();
                case MediaStore.MediaColumns.DISPLAY_NAME: return photo.getName();
                case MediaStore.MediaColumns.TITLE: return "IMG_1";
                case MediaStore.MediaColumns.MIME_TYPE: return "image/jpeg";
                case MediaStore.MediaColumns.DATE_ADDED:
                case MediaStore.MediaColumns.DATE_MODIFIED: return photo.lastModified() / 1000;
                case MediaStore.Images.Media.DATE_TAKEN: return photo.lastModified();
                // The bucket id is the hash of the lower-cased parent path, so every file in one
                // folder shares the same bucket.
                case MediaStore.Images.Media.BUCKET_ID: return photo.getParent().toLowerCase().hashCode();
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return photo.getParentFile().getName();
                case MediaStore.MediaColumns.WIDTH: return 64;
                case MediaStore.MediaColumns.HEIGHT: return 48;
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: the type is null, insert returns null, and delete and
            // update change no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
