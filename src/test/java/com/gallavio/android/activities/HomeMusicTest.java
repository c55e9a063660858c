/*
 * Drives the home screen's Music tab from a signed-in home activity and checks what it shows and
 * plays. Tracks reach the app in one of two ways: a file written to external storage and handed
 * straight to the music plugin's local handler, or a track uploaded to the test server and pulled
 * in by a refresh of that plugin. Each test starts its own server and grants storage permissions
 * before any activity exists. Robolectric starts no activities on its own, so every screen the app
 * opens is built from the intent it started.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.music.MusicFullView;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Music tab of the home screen with a track on the device: a tapped track plays through the
 * background music service; the Artists page lists its artists, and an artist lists their tracks
 * only (Various Artists: the tracks without one). A class of its own (a process of its own): a later
 * test in one process keeps the app's singletons, whose profile from the earlier server makes the
 * first refresh reset the user data, racing HomeGalleryTest's auto-import of the camera photo.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMusicTest {

    /**
     * Started fresh before each test and stopped after it.
     */
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        // Storage permissions are granted before sign-in so the app can read and write the track
        // files under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tappedTrackPlaysThroughTheMusicService() throws Exception {
        Activity home = HomeGalleryTest.signInToHome();
        addLocalTrack(home);
        // Robolectric's MediaPlayer plays any source for a minute; Android binds the app to its service
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is created directly so the test holds the same instance the player screen
        // binds to, and can check its status and notification afterwards.
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        // Makes the app's bindService for this component hand back this service's binder, so
        // playback from the screen drives the instance created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, BackgroundMusicPlayerService.class), service.onBind(null));

        HomeGalleryTest.tabWithText(home.findViewById(R.id.bb_bottom_bar_outer_container), "Music").performClick();
        View list = TestDevice.await(() -> HomeGalleryTest.find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                MusicFullView.class)).getView();
        RecyclerView rows = (RecyclerView) TestServer.views(list, RecyclerView.class).get(0);
        // Waits for the list to fill with at least one row, then taps the first row, the local
        // song.
        TestDevice.await(() -> rows.getChildCount() > 0 ? rows : null).getChildAt(0).performClick();
        // The tap starts the track screen; it is built from the intent the home screen started.
        Activity player = Robolectric.buildActivity(AndroidOpenTrackScreen.class, awaitNextActivity(home)).setup().get();
        SeekBar progress = (SeekBar) TestServer.views(player.getWindow().getDecorView(), SeekBar.class).get(0);
        // 60000 is the duration the media info provider gives every source, so a max of 60000
        // shows the player has prepared the track.
        TestDevice.await(() -> progress.getMax() == 60000 ? progress : null);

        assertEquals(2, service.getStatus());
        // The title "song" is the file name song.mp3 without its extension, so the notification
        // names the track that was added.
        assertEquals("song", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void musicTabHasArtistsPageWhoseArtistListsTheirTracks() throws Exception {
        serverTrack("a.mp3", "Ann Duo");
        serverTrack("b.mp3", "Bob Trio");
        // The empty artist puts this track under the artist-less group instead of a named artist.
        serverTrack("c.mp3", "");
        Activity home = HomeGalleryTest.signInToHome();
        MediaSourcePlugin music = (MediaSourcePlugin) AppInitializer.i(home).getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
        // Refreshing only the music plugin pulls the three server tracks into its local table
        // before the tab is shown.
        AppInitializer.i(home).getController().getRefreshTrigger().refresh(true, Collections.singletonList(music));
        HomeGalleryTest.tabWithText(home.findViewById(R.id.bb_bottom_bar_outer_container), "Music").performClick();
        idle(200);
        TabLayout pages = home.findViewById(R.id.tablayout);
        // The Artists page is expected as the last tab of the Music page's tab bar.
        TabLayout.Tab artists = pages.getTabAt(pages.getTabCount() - 1);
        assertEquals("Artists", artists.getText().toString());
        artists.select();
        View list = TestDevice.await(() -> HomeGalleryTest.find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                ArtistFullView.class)).getView();
        RecyclerView rows = (RecyclerView) TestServer.views(list, RecyclerView.class).get(0);
        View row = TestDevice.await(() -> rows.getChildCount() > 0 ? rows.getChildAt(0) : null);
        // Each artist has one track, so the first row's count reads "1 song".
        assertEquals(true, TestServer.views(row, TextView.class).stream()
                .anyMatch(text -> "1 song".equals(((TextView) text).getText().toString())));
        // Three rows means the artist-less group plus both named artists. The checks below show
        // their order: row 0 is the group without an artist and row 2 is Bob Trio.
        TestDevice.await(() -> rows.getChildCount() == 3 ? rows : null);
        assertEquals("Bob Trio: [b.mp3]", tappedArtistPage(home, rows.getChildAt(2), music));
        // the first row: the tracks without an artist
        assertEquals("Various Artists: [c.mp3]", tappedArtistPage(home, rows.getChildAt(0), music));
    }

    /** Taps the artist's row: the title of the page it opens and the names of the tracks listed there. */
    private static String tappedArtistPage(Activity home, View row, MediaSourcePlugin music) throws Exception {
        row.performClick();
        // The row tap starts the filtered track list, built here from the started intent.
        AndroidSourceFilteredView tracks = Robolectric.buildActivity(AndroidSourceFilteredView.class, awaitNextActivity(home)).setup().get();
        RecyclerView.Adapter listed = ((AndroidFullSourceView) tracks.getCurrentFullSourceVIew()).getMetadataAdapter();
        idle(500);
        // Waits until the adapter holds at least one item before it is read.
        TestDevice.await(() -> listed.getItemCount() > 0 ? listed : null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listed.getItemCount(); i++) {
            // Each adapter item id is a key in the music metadata table; the track's "name" column
            // is read from the tuple found under that key.
            names.add(MediaMetadataUtils.retrieveItemTuple(((CursorRVAdapter) listed).getItemId(i), music.getMetadataTable())
                    .getStringField(music.getMetadataTable().getColIndexOrThrow("name")));
        }
        // The names stay in adapter order, so for Bob Trio the result is "Bob Trio: [b.mp3]".
        return tracks.getSupportActionBar().getTitle() + ": " + names;
    }

    private void serverTrack(String name, String artist) throws Exception {
        // The upload takes two steps. The first call saves the name and artist as metadata and
        // answers with JSON whose data.id identifies the new track.
        String id = new JSONObject(new String(server.call("POST", "/sapi/upload/audio?action=save-metadata", ("{\"data\":{\"name\":\""
                + name + "\",\"metadata\":{\"artist\":\"" + artist + "\"}}}").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("id");
        // The second call stores 100 zero bytes as that track's content, under the id from the
        // first call.
        server.call("POST", "/sapi/upload/audio?action=save&id=" + id, new byte[100]);
    }

    private static void addLocalTrack(Activity home) throws Exception {
        File track = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        track.getParentFile().mkdirs();
        // 4096 zero bytes are enough for a file to exist; the player's duration comes from the
        // shadow media player, not from the file.
        Files.write(track.toPath(), new byte[4096]);
        // The file goes through the music plugin's add-or-update path, so it gets a row in the
        // plugin's table.
        localOperationsHandler((MediaSourcePlugin) AppInitializer.i(home).getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.MUSIC_ID)).handleAddOrUpdateOperation(track);
    }
}
