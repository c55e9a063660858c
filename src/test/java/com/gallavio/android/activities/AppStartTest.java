/*
 * Launches the app the way the launcher does, with a TestServer running and the storage permission
 * already granted. The splash screen must start the welcome screen next. By then the app's
 * initializer must have registered the contacts, files, music and gallery plugins and scheduled
 * the snapshots backup job.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.jobs.SnapshotsBackupJob;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher initializes the app and leads a user who is not signed in to the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashInitializesTheAppAndShowsWelcome() throws Exception {
        TestServer server = TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launch intent comes from the package manager, so the activity that the manifest
        // names for the launcher is the one built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();
        // Waits for the splash screen to start its next activity.
        Intent next = TestServer.awaitNextActivity(splash);
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());

        RefreshablePluginManager plugins = AppInitializer.i(app).getRefreshablePluginManager();
        for (int id : new int[] {RefreshablePluginManager.CONTACTS_ID, RefreshablePluginManager.FILES_ID, RefreshablePluginManager.MUSIC_ID, RefreshablePluginManager.GALLERY_ID}) {
            // The message names the plugin id that is missing.
            assertNotNull("source " + id, plugins.getRefreshablePlugin(id));
        }
        Set<String> jobs = new HashSet<>();
        // Pending jobs are collected by the class name of their service.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobs.add(job.getService().getClassName());
        }
        // On failure, the message lists every job that was found.
        assertTrue(jobs.toString(), jobs.contains(SnapshotsBackupJob.class.getName()));
        server.stop();
    }
}
