/*
 * Drives the media background jobs end to end under Robolectric against a local test server. Each
 * test schedules work as the app does, takes the pending JobInfo from the JobScheduler and runs it
 * through TestDevice. It then reads the gallery or music source's metadata table, the labels, the
 * pending upload count or the music service's state. Setup grants storage permissions, installs an
 * in-memory SQLite media store, starts the server, stores a profile email and signs in; teardown
 * stops the server. Camera shots are real JPEG files plus media-store rows, and the music tests
 * bind BackgroundMusicPlayerService directly and advance the main looper to move playback on.
 */
package com.gallavio.android.jobs;

import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.jobs.media.ContentValidationJob;
import com.gallavio.android.jobs.media.autoimport.AutoImportJob;
import com.gallavio.android.jobs.media.autoimport.AutoImportJobScheduler;
import com.gallavio.android.jobs.media.refresh.RefreshJob;
import com.gallavio.android.jobs.media.refresh.RefreshJobScheduler;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.upgrade.easy.TriggerLabelCountFixer;
import com.gallavio.dal.LabelMisalignmentFixer;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The media jobs at their job-service entries against the replacement server: auto-import of a new
 * camera photo, refresh from the server, content validation of uploaded items, the label count
 * check and background music playback of a local track.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /**
     * Started anew in startApp for every test and stopped in stopServer; the upload helper and the
     * profile and label calls go through it.
     */
    private TestServer server;
    private Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permissions go on the test's application before any job runs, so the import can read
        // the camera files on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering FakeMediaStore under MediaStore.AUTHORITY sends every media-store query and
        // insert made during the test, the jobs' own included, to the SQLite table below.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        server = TestServer.start();
        // the user has an email address, so no email request holds the jobs back
        server.call("POST", "/sapi/profile/generic?action=update",
                "{\"data\":{\"user\":{\"generic\":{\"useremail\":\"ann@example.com\"}}}}".getBytes(StandardCharsets.UTF_8));
        // Sign-in needs the server started just above.
        TestServer.signIn(TestServer.PASSWORD);
        // Runs what sign-in posted to the main looper before a test schedules anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so the one from this test is stopped here.
        server.stop();
    }

    @Test
    public void newCameraPhotoAndVideoAreImportedAndQueuedForUpload() throws Exception {
        // as the app's start does: the watch of the media store's images, videos and files
        AutoImportJobScheduler.from(app).schedule(false);
        // pendingJob throws an AssertionError if schedule(false) registered no AutoImportJob
        // watching this Uri; images and videos each get their own job.
        JobInfo job = pendingJob(AutoImportJob.class, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        JobInfo videoJob = pendingJob(AutoImportJob.class, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // MediaStore dates are in seconds: the photo comes a second after the watch started
        Thread.sleep(1000);
        // cameraPhoto's insert makes FakeMediaStore notify a change on the new row.
        File photo = cameraPhoto("IMG_0001.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        File video = cameraPhoto("VID_0001.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");

        // Both runs are expected to return false from TestDevice.runJob.
        assertFalse(runJob(AutoImportJob.class, job));
        assertFalse(runJob(AutoImportJob.class, videoJob));

        // The import is expected in the gallery source; the item is looked up by the local file's
        // path.
        MediaSourcePlugin gallery = (MediaSourcePlugin) Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Tuple item = MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable());
        assertNotNull("imported into the gallery", item);
        // the mosaic's aspect ratio of the 64x48 photo: 4:3 times 10000
        assertEquals(13333L, MediaMetadataUtils.getItemLongValue("thumbnail_aspect_ratio", item).longValue());
        // The video's 5000 comes from the DURATION that cameraPhoto puts in every row; the photo
        // row carries it too. The aspect ratio checked above is 64 * 10000 / 48 = 13333.33,
        // asserted as 13333.
        Tuple clip = MediaMetadataUtils.findItemForLocalFile(video, gallery.getMetadataTable());
        assertEquals(5000L, MediaMetadataUtils.getItemLongValue("duration", clip).longValue());
        // Two pending gallery uploads: the photo and the video.
        assertEquals(2, PendingUploadRepository.getInstance(app).getCount(RefreshablePluginManager.GALLERY_ID).blockingFirst().intValue());
    }

    @Test
    public void refreshBringsItemsAndAlbumsMadeElsewhere() throws Exception {
        // upload returns the server's id for the photo. The label saved next names that id, so
        // both the item and the album exist only on the server.
        String id = upload("beach.jpg");
        server.call("POST", "/sapi/label?action=save",
                ("{\"data\":{\"name\":\"Trip\",\"items\":[\"" + id + "\"]}}").getBytes(StandardCharsets.UTF_8));

        // schedule(true, GALLERY_ID) leaves a job the helper finds by the hash of the tag
        // "ImmediateRefresh-gallery"; a different tag makes job() fail its assertNotNull.
        RefreshJobScheduler.from(app).schedule(true, RefreshablePluginManager.GALLERY_ID);
        assertFalse(runJob(RefreshJob.class, job("ImmediateRefresh-gallery")));

        Controller controller = Controller.getInstance();
        Table gallery = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        // The refreshed item is found by its guid, which is the server id returned by upload.
        Tuple item = MediaMetadataUtils.findItemWithValue("guid", id, gallery);
        assertNotNull("the server's photo is in the gallery", item);
        assertEquals("beach.jpg", MediaMetadataUtils.getItemStringValue("name", item));
        // Index 0 is read because "Trip" is the only label saved for this item.
        List<Label> labels = controller.getLabels().getLabelsByItemGuid(id, null);
        assertEquals("Trip", labels.get(0).getName());
    }

    @Test
    public void uploadValidatedByTheServerIsMarkedUploaded() throws Exception {
        String id = upload("scan.jpg");
        RefreshJobScheduler.from(app).schedule(true, RefreshablePluginManager.GALLERY_ID);
        // The refresh puts the server's item into the gallery table before its status is changed;
        // its return value is not checked here.
        runJob(RefreshJob.class, job("ImmediateRefresh-gallery"));
        Table gallery = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        // as an upload the server still checks leaves it: asynchronous validation in progress
        assertTrue(MediaMetadataUtils.updateItemValue(MediaMetadataUtils.findItemWithValue("guid", id, gallery),
                "upload_content_status", 8L, gallery));

        // scheduleDelayed leaves a job that job() finds by the hash of
        // "ContentValidationJob-gallery".
        ContentValidationJob.scheduleDelayed(app, RefreshablePluginManager.GALLERY_ID);
        runJob(ContentValidationJob.class, job("ContentValidationJob-gallery"));

        // The row is read again after the job so the assertion sees the value the job wrote.
        Tuple item = MediaMetadataUtils.findItemWithValue("guid", id, gallery);
        // The job must move the status from the 8 set above to 2.
        assertEquals(2L, MediaMetadataUtils.getItemLongValue("upload_content_status", item).longValue());
    }

    @Test
    public void labelCountCheckAsksToFetchAgainAnAlbumMadeElsewhere() throws Exception {
        // as the app does once the server counts labels: a check now, and the check job (on the app's context)
        assertTrue(new TriggerLabelCountFixer().upgrade());
        // Gives the work started by the upgrade a second to run before the label is created.
        TestDevice.idle(1000);
        // An empty album made on the server after the check.
        server.call("POST", "/sapi/label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[]}}".getBytes(StandardCharsets.UTF_8));
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Cleared so that the final wait can only succeed on what the fixer job adds.
        configuration.clearPendingLabelOriginRefetch();

        // The job is looked up by the hash of "SingleLabelMisalignmentFixerJob" in the
        // JobScheduler of the configuration's app context.
        JobInfo job = ((JobScheduler) configuration.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob("SingleLabelMisalignmentFixerJob".hashCode());
        // startJob does not wait for the job to finish; the await below polls for its outcome.
        TestDevice.startJob(LabelMisalignmentFixer.LabelMisalignmentFixerJob.class, job);
        // The supplier returns null until the pending refetch set holds the DEFAULT origin's name,
        // and TestDevice.await keeps polling while it gets null.
        TestDevice.await(() -> configuration.getPendingLabelOriginRefetch().contains(Labels.Origin.DEFAULT.name()) ? true : null);
    }

    @Test
    public void localTrackPlaysInTheBackgroundWithItsNotification() throws Exception {
        Controller controller = Controller.getInstance();
        MediaSourcePlugin music = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
        // The add must report 1 for the new track.
        assertEquals(1, addLocalTrack(music, "song.mp3"));
        // Robolectric's MediaPlayer plays any source for a minute
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // create() runs onCreate; the LocalBinder from onBind(null) hands back this same service
        // instance.
        BackgroundMusicPlayerService service = ((BackgroundMusicPlayerService.LocalBinder)
                Robolectric.buildService(BackgroundMusicPlayerService.class).create().get().onBind(null))
                .getBackgroundMusicPlayerService();
        play(service, controller, music);

        // 2 is the status the service reports once play has run.
        assertEquals(2, service.getStatus());
        // The service must be in the foreground and have posted a notification.
        assertTrue(shadowOf(service).isForegroundStopped() == false && shadowOf(service).getLastForegroundNotification() != null);

        // the user pauses the track, then a short sound takes the audio focus for a moment and gives it back
        service.pauseMusic();
        // The listener is taken from the last focus request, so playMusic must already have asked
        // for audio focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss followed by a gain, then idling, lets any resume the service would post
        // actually run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The regained focus must not bring back the 2 seen while playing; after the pause the
        // status must be -2.
        assertEquals(-2, service.getStatus());
    }

    @Test
    public void musicStoppedAndStartedAgainGoesOnToTheNextTrackInTheNewService() throws Exception {
        Controller controller = Controller.getInstance();
        MediaSourcePlugin music = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
        addLocalTrack(music, "one.mp3");
        addLocalTrack(music, "two.mp3");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The ServiceController is kept so this first instance can be destroyed after the stop.
        ServiceController<BackgroundMusicPlayerService> first = Robolectric.buildService(BackgroundMusicPlayerService.class).create();
        play(first.get(), controller, music);

        // the user stops the music, the service goes; a later play starts it again
        BackgroundMusicPlayerService.stop(app);
        // destroy() runs onDestroy on the first instance before a new one is built.
        first.destroy();
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        play(service, controller, music);
        // The test doesn't fix which track plays first, so the current title is recorded to work
        // out the next one.
        String playing = shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString();
        // 61 seconds passes the 60000 ms length the media info gives every source, so the first
        // track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(2, service.getStatus());
        // If "one" was playing, "two" is expected next; for any other title, "one" is expected.
        assertEquals("one".equals(playing) ? "two" : "one",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
    }

    /** A track put in the device's Music folder and handed to the music source; what the add returned. */
    private static int addLocalTrack(MediaSourcePlugin music, String name) throws Exception {
        // Tracks go under Music on external storage, the folder the music source is handed.
        File track = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        track.getParentFile().mkdirs();
        // 4096 zero bytes; ShadowMediaPlayer supplies the media info, so the contents are never
        // decoded.
        Files.write(track.toPath(), new byte[4096]);
        // The count returned by the music source's local add is what the callers assert on.
        return localOperationsHandler(music).handleAddOrUpdateOperation(track);
    }

    /** The music service plays the music source's tracks; a moment passes. */
    private static void play(BackgroundMusicPlayerService service, Controller controller, MediaSourcePlugin music) throws Exception {
        // The playlist is built from a query of the whole music metadata table, so every track
        // added so far can be played.
        service.prepareToPlayMusic(controller, music, PlatformFactory.createPlayback(music.getMetadataTable().query(), music));
        // playMusic must return true.
        assertTrue(service.playMusic());
        // Lets the main looper run what play posted, such as the foreground notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A photo uploaded by another device of the user; its id on the server. */
    private String upload(String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64x48 JPEG at quality 90, the same size as the camera shots.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // server.upload returns the id the refresh later finds as the item's guid.
        return server.upload(name, jpeg.toByteArray());
    }

    /** A photo (or a five-second video) taken by the camera app: the file in DCIM/Camera and its row in the media store. */
    public static File cameraPhoto(String name, Uri store, String mime) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs also creates the DCIM parent on an empty external storage.
        dir.mkdirs();
        File photo = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The video file gets the same JPEG bytes as the photo; only the row's MIME type and
            // Uri set it apart.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Whole seconds: DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN below is in
        // milliseconds, hence now * 1000.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, photo.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, photo.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Video.Media.DURATION, 5000);
        // as the media store makes it: the hash of the folder's lower-case path
        values.put(MediaStore.Images.Media.BUCKET_ID, dir.getPath().toLowerCase().hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now * 1000);
        // FakeMediaStore's insert sets media_type from this Uri and notifies a change on the new
        // row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(store, values);
        return photo;
    }

    /** The job the app scheduled for the service, on a change of the given content Uri. */
    private JobInfo pendingJob(Class<?> service, Uri trigger) {
        // getAllPendingJobs covers every job registered with the application's scheduler.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        for (JobInfo job : jobs) {
            // Only the first trigger Uri of each job is compared, and jobs without trigger Uris
            // are skipped.
            if (job.getService().getClassName().equals(service.getName()) && job.getTriggerContentUris() != null
                    && job.getTriggerContentUris()[0].getUri().equals(trigger)) {
                return job;
            }
        }
        // The message lists every pending job so a failure shows what was scheduled instead.
        throw new AssertionError("no " + service.getSimpleName() + " on " + trigger + " in " + jobs);
    }

    /** The job the app scheduled under the tag. */
    private JobInfo job(String tag) {
        // The job id is the tag's hashCode; the assertNotNull message is the tag itself.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(tag.hashCode());
        assertNotNull(tag, job);
        return job;
    }

    /** The media store of a phone, in SQLite: images and videos in one table, told apart by media_type. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Each entry is a column name with its SQLite type, joined into the CREATE TABLE below; a
         * ContentValues key must be one of these names for an insert to take it.
         */
        private static final String[] COLUMNS = {"_data TEXT", "_display_name TEXT", "title TEXT", "_size INTEGER",
            "mime_type TEXT", "bucket_id INTEGER", "bucket_display_name TEXT", "date_added INTEGER", "date_modified INTEGER",
            "datetaken INTEGER", "orientation INTEGER", "width INTEGER", "height INTEGER", "duration INTEGER", "artist TEXT",
            "album TEXT", "album_id INTEGER", "artist_id INTEGER", "is_music INTEGER", "media_type INTEGER"};
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database that exists only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", COLUMNS) + ")");
            return true;
        }

        /**
         * The second path segment picks the type. For example, external/images/media gives
         * "images", which becomes 1, and external/file gives "file", which becomes 0. 1, 2 and 3
         * are MediaStore's image, audio and video media types.
         */
        private static int mediaType(Uri uri) {
            List<String> path = uri.getPathSegments();
            String kind = path.size() > 1 ? path.get(1) : "";
            return "images".equals(kind) ? 1 : "audio".equals(kind) ? 2 : "video".equals(kind) ? 3 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // only the media of the external volume; no albums, artists or thumbnails
            if (path.size() < 2 || !"external".equals(path.get(0))
                    || !("file".equals(path.get(1)) || path.size() > 2 && "media".equals(path.get(2)))) {
                // The empty cursor keeps the caller's projection, or a lone _id column if none is
                // given.
                return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            }
            // The files Uri has type 0, so no media_type filter is added and it sees images and
            // videos alike.
            String where = mediaType(uri) == 0 ? null : "media_type = " + mediaType(uri);
            // A fourth segment is a row id; for example, external/images/media/7 adds "_id = 7".
            if (uri.getPathSegments().size() > 3) {
                where = (where == null ? "" : where + " AND ") + "_id = " + ContentUris.parseId(uri);
            }
            // The caller's selection is wrapped in parentheses so an OR inside it cannot escape
            // the AND with the type and id filters.
            if (selection != null) {
                where = where == null ? selection : where + " AND (" + selection + ")";
            }
            // The args bind to the ? placeholders in the caller's selection.
            return db.query("files", projection, where, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The type always comes from the insert Uri and replaces any media_type in the values.
            values.put("media_type", mediaType(uri));
            Uri inserted = ContentUris.withAppendedId(uri, db.insert("files", null, values));
            // This notification on the new row's Uri tells observers of the store about the
            // insert.
            getContext().getContentResolver().notifyChange(inserted, null);
            return inserted;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
