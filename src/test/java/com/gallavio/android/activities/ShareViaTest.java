/*
 * A server is started per test; the test signs in through HomeGalleryTest, puts sea.jpg on the
 * server and writes a different local sea.jpg into Pictures, so the download has a name clash. It
 * then long-presses a gallery thumbnail to open selection mode, fires Share and Share via on that
 * mode's menu, and awaits the chooser intent. Three byte checks follow: the streamed content URI
 * yields the server's bytes, the phone's own file is unchanged, and the download sits beside it as
 * sea(1).jpg.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gallery "All": long-press a photo, Share, Share via: the photo is downloaded beside the phone's own file of the same
 * name, then handed over by its content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareViaTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        TestDevice.onWifi(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void photoFromTheCloudIsSharedViaAnotherAppByItsContentUri() throws Exception {
        Activity home = HomeGalleryTest.signInToHome();
        TestDevice.refreshedServerPhoto(server, "sea.jpg", new byte[]{1, 2, 3});
        // Pictures under the external storage root, where the clashing local file is written.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        byte[] phone = HomeGalleryTest.jpeg();
        Files.write(new File(pictures, "sea.jpg").toPath(), phone);
        // Polls until thumbnails exist inside a RecyclerView; other thumbnail views are dropped,
        // so the first left is a gallery cell.
        List<View> thumbnails = await(() -> {
            List<View> found = TestServer.views(home.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            found.removeIf(v -> !(v.getParent() instanceof RecyclerView));
            return found.isEmpty() ? null : found;
        });
        thumbnails.get(0).performLongClick();
        GalleryChronologicalView gallery = HomeGalleryTest.find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        // The long press put the gallery's controller into an action mode whose menu holds the
        // share items.
        Menu selection = ((AndroidFullSourceViewController) gallery.getController()).getActionMode().getMenu();
        selection.performIdentifierAction(R.id.menuid_share, 0);
        selection.performIdentifierAction(R.id.menuid_share_via, 0);

        // Intents other than the chooser are discarded and polling goes on; null also keeps await
        // polling.
        Intent chooser = await(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next == null || Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent carries the
        // content URI as EXTRA_STREAM.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(new byte[]{1, 2, 3}, TestServer.read(home.getContentResolver().openInputStream(stream)));
        assertArrayEquals(phone, Files.readAllBytes(new File(pictures, "sea.jpg").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(pictures, "sea(1).jpg").toPath()));
    }
}
