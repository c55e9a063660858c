package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The viewer's Edit: the editor gets the picture, and its copy becomes a new item with the original's dates, queued for upload. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void editedCopyIsANewItemWithTheOriginalsDatesQueuedForUpload() throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_3.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        TestDevice.localOperationsHandler(TestDevice.gallery()).handleAddOrUpdateOperation(photo);
        Table gallery = TestDevice.gallery().getMetadataTable();
        Tuple original = MediaMetadataUtils.findItemForLocalFile(photo, gallery);
        MediaMetadataUtils.updateItemValue(original, "creation_date", 1300000000000L, gallery);

        // the viewer's page of the photo (driven without the viewer's pager)
        SourceHolderFragment page = new SourceHolderFragment();
        Bundle args = new Bundle();
        args.putLong(SourceHolderFragment.ITEM_ID, (Long) original.getKey());
        args.putInt(SourceHolderFragment.REFRESHABLE_PLUGIN_ID, 2048);
        page.setArguments(args);
        FragmentActivity viewer = Robolectric.buildActivity(AndroidAboutScreen.class).setup().get();
        viewer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_fragment_edit));
        ShadowActivity.IntentForResult toEditor = shadowOf(viewer).getNextStartedActivityForResult();
        ShadowActivity editor = shadowOf(Robolectric.buildActivity(PhotoEditorActivity.class, toEditor.intent).setup().get());
        assertEquals(Activity.RESULT_OK, editor.getResultCode());
        shadowOf(viewer).receiveResult(toEditor.intent, editor.getResultCode(), editor.getResultIntent());

        File copy = new File(editor.getResultIntent().getData().getPath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        Tuple edited = MediaMetadataUtils.findItemForLocalFile(copy, gallery);
        assertNotNull("a new item", edited);
        assertEquals(1300000000000L, MediaMetadataUtils.getItemLongValue("creation_date", edited).longValue());
        List<Long> queued = new ArrayList<>();
        for (PendingUpload upload : PendingUploadRepository.getInstance(app).getAll().blockingFirst()) {
            queued.add(upload.getItemId());
        }
        assertTrue("queued for upload", queued.contains((Long) edited.getKey()));
    }
}
