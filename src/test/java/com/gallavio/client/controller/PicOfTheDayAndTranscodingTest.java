/*
 * Exercises two server-driven features against a TestServer started after the device is put on
 * Wi-Fi. In the first test a second account, bob, uploads a picture and saves it in a media set.
 * The pic of the day must then be that picture, and importing it must yield a separate copy in the
 * signed-in account's gallery. In the second test a video with random bytes is uploaded and
 * refreshed into the gallery. It is opened from the home timeline and played with no playable
 * version, which must move its transcoding status to "P" and show a waiting dialog. Downloading
 * the transcoded version then writes the same bytes to the Movies directory and moves the status
 * to "T".
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.gallavio.android.TestDevice;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.HomeGalleryTest;
import com.gallavio.android.TestServer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.engine.TranscodedItemDownloader;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.jazz.androidsync.R;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pic of the day of the highlights comes from the server and is imported into the account;
 * a video played with no playable version is transcoded on request and its playback version
 * downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PicOfTheDayAndTranscodingTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        // Set before the server starts and applies to both tests.
        TestDevice.onWifi(RuntimeEnvironment.getApplication());
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void picOfTheDayIsShownAndImported() throws Exception {
        TestServer.signIn(TestServer.PASSWORD);
        server.signUp("bob", "pw");
        // Bob's upload has the body "sunset"; its server id is read from data.id.
        String bobs = server.call("bob", "pw", "POST", "/sapi/upload/picture?action=save&name=sunset.jpg", "sunset")
                .getJSONObject("data").getString("id");
        // The set payload lists bob's item id as its only item.
        server.call("bob", "pw", "POST", "/sapi/media/set?action=save", "{\"data\":{\"set\":{\"items\":[\"" + bobs + "\"]}}}");

        PicOfTheDayManager manager = PicOfTheDayManager.getNewInstance();
        MetadataBasicInfo pic = manager.getPicOfTheDay();
        assertNotNull("pic of the day from the server", pic);
        // The id is numeric, so it is compared as a long with the picture's guid.
        assertEquals(Long.parseLong(bobs), pic.getGuid());

        AtomicReference<Long> imported = new AtomicReference<>();
        // The import runs asynchronously; imported stays null until the callback gives the new
        // local id, which is what await polls for.
        manager.importPicOfTheDayForSharingAsync(imported::set);
        Long id = TestDevice.await(imported::get);
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, TestDevice.gallery().getMetadataTable());
        assertEquals("sunset.jpg", MediaMetadataUtils.getFilename(item));
        // A different guid shows the import made a new item rather than reusing bob's.
        assertNotEquals("a copy in the account", bobs, MediaMetadataUtils.getItemGuid(item));
    }

    @Test
    public void videoIsTranscodedAndItsPlaybackVersionDownloaded() throws Exception {
        // A fixed seed gives the same 20000 bytes on every run, to be compared with the downloaded
        // file.
        byte[] bytes = new byte[20000];
        new Random(9).nextBytes(bytes);
        // This call overload returns raw bytes, parsed here as JSON to get data.id.
        String guid = new JSONObject(new String(server.call("POST", "/sapi/upload/video?action=save&name=clip.mp4", bytes), "UTF-8"))
                .getJSONObject("data").getString("id");
        Activity home = HomeGalleryTest.signInToHome();
        MediaSourcePlugin gallery = TestDevice.gallery();
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
        // The guid-to-id mapping only holds the video once the refresh above has run.
        Long id = gallery.getGuidsIdsMapping().get(guid);
        assertNotNull("refreshed into the gallery", id);

        // the user taps the video in the timeline and, in the viewer, play: it has no playable version yet
        TestDevice.await(() -> TestServer.views(home.getWindow().getDecorView(), MediaBaseThumbnailView.class).stream()
                .filter(v -> id.equals(((MediaBaseThumbnailView) v).getItemId())).findFirst().orElse(null)).performClick();
        AndroidOpenItemScreen viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, TestServer.awaitNextActivity(home))
                .setup().get();
        // Lets the viewer finish loading before play is pressed.
        TestDevice.idle(300);
        viewer.findViewById(R.id.openitem_btnplay).performClick();
        TestDevice.idle(500);
        // Right after play the status must be "P" and the dialog must give the waiting text.
        assertEquals("P", new TranscodingRelation().getTranscodingStatusForGuid(guid));
        assertEquals("The video is being prepared. Try again in a few minutes.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Movies");
        GallavioMediaSyncSource source = (GallavioMediaSyncSource) gallery.getSyncSource();
        // The downloader is given the item's tuple, the gallery table, the source's temporary
        // directory and the Movies directory as target; download() returns the written path.
        String path = new TranscodedItemDownloader(MediaMetadataUtils.retrieveItemTuple(id, gallery.getMetadataTable()),
                gallery.getMetadataTable(), source.getTempDataDirectory(), dir.getPath(), source).download();
        // The file keeps the uploaded name, clip.mp4, inside the target directory.
        assertEquals(new File(dir, "clip.mp4").getPath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // After the download the status must have moved from "P" to "T".
        assertEquals("T", new TranscodingRelation().getTranscodingStatusForGuid(guid));
    }
}
