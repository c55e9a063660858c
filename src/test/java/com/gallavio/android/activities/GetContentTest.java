package com.gallavio.android.activities;

import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Another app asks for pictures (ACTION_GET_CONTENT): a local photo and a cloud one (its preview, fetched for it
 * through the preview address, not a file of the gallery's thumbnail cache) are picked and handed back as URIs
 * the caller can read; a picked cloud video comes under the next free name, beside the phone's own video of that name.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentTest {

    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestDevice.onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void localAndCloudPhotosAreHandedBack() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/IMG_2.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        TestDevice.localOperationsHandler(TestDevice.gallery()).handleAddOrUpdateOperation(photo);
        Tuple cloud = TestDevice.refreshedServerPhoto(server, "sea.jpg", HomeGalleryTest.jpeg(1600, 1200));

        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Activity screen = Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup().get();
        List<View> thumbnails = TestDevice.await(() -> {
            List<View> found = views(screen.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return found.size() == 2 ? found : null;
        });
        for (View thumbnail : thumbnails) {
            thumbnail.performClick();
        }
        ShadowActivity shadow = shadowOf(screen);
        shadow.clickMenuItem(R.id.menuid_get_content_from_source_done);
        TestDevice.await(() -> screen.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ClipData clip = shadow.getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        Set<String> got = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            // the cloud photo is fetched for the caller, not taken from the gallery's thumbnail cache
            assertFalse(clip.getItemAt(i).getUri().toString(), clip.getItemAt(i).getUri().getPath().contains(".thumbnails"));
            // not closed: closing a provider's stream needs java.io opened to Robolectric
            got.add(Arrays.toString(TestServer.read(app.getContentResolver().openInputStream(clip.getItemAt(i).getUri()))));
        }
        // pictures are fetched as previews: the cloud photo is what its preview address serves (smaller than the original)
        URL preview = new URL(MediaMetadataUtils.getItemStringValue("preview_remote_url", cloud));
        assertEquals(new TreeSet<>(Arrays.asList("[1, 2, 3, 4]",
                Arrays.toString(TestServer.read((HttpURLConnection) preview.openConnection())))), got);

        // a cloud video is handed back under the next free name: the phone's own video of that name stays
        File own = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), new byte[] {5, 6, 7});
        byte[] video = new byte[4096];
        video[0] = 9;
        server.call("POST", "/sapi/upload/video?action=save&name=clip.mp4", video);
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));

        Activity videoScreen = Robolectric.buildActivity(AndroidGetContentFromScreen.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")).setup().get();
        TestDevice.await(() -> views(videoScreen.getWindow().getDecorView(), MediaBaseThumbnailView.class).stream()
                .findFirst().orElse(null)).performClick();
        TestDevice.await(() -> videoScreen.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(videoScreen).getResultCode());
        assertArrayEquals(video, TestServer.read(app.getContentResolver().openInputStream(shadowOf(videoScreen).getResultIntent().getData())));
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(own.toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(own.getParentFile(), "clip(1).mp4").toPath()));
    }
}
