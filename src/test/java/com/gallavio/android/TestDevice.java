package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * For tests: the device side, as Android would run it: the phone's network, the app's scheduled jobs
 * and started services, the gallery, and waits that let the app's threads and the main looper run.
 */
public class TestDevice {

    /** Lets the app's threads and the main looper run until the value is there (10 s at most). */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The phone is on WiFi, as transfers wait for it by default. */
    public static void onWifi(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Runs the scheduled job on a new instance of its service; whether it asked to run again. */
    public static boolean runJob(Class<? extends JobService> serviceClass, JobInfo job) throws Exception {
        JobService service = startJob(serviceClass, job);
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("the job has finished", shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    /** Starts the scheduled job on a new instance of its service, as the system does; the service. */
    public static JobService startJob(Class<? extends JobService> serviceClass, JobInfo job) throws Exception {
        JobService service = Robolectric.buildService(serviceClass).create().get();
        service.onStartJob(jobParameters(job));
        return service;
    }

    private static JobParameters jobParameters(JobInfo job) throws Exception {
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) {
                longest = c;
            }
        }
        Object[] args = new Object[longest.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = longest.getParameterTypes()[i];
            if (type == int.class) {
                args[i] = idSet ? 0 : job.getId();
                idSet = true;
            } else if (type == boolean.class) {
                args[i] = false;
            } else if (type == PersistableBundle.class) {
                args[i] = job.getExtras();
            }
        }
        longest.setAccessible(true);
        return (JobParameters) longest.newInstance(args);
    }

    /** Waits for the app's transfer trigger to start the service, then runs it until it stops itself. */
    public static ServiceController<?> runStartedService(Application app, Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> service = startedService(app, serviceClass);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            idle(100);
        }
        assertEquals(serviceClass.getSimpleName() + " stopped", true, shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    /** Waits for the app's transfer trigger to start the service, and starts it. */
    public static ServiceController<? extends Service> startedService(Application app, Class<? extends Service> serviceClass) {
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            idle(100);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(serviceClass.getSimpleName() + " not started", started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
    }

    public static MediaSourcePlugin gallery() {
        return (MediaSourcePlugin) Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    /** The handler of local files added to or changed in the source. */
    public static LocalOperationsHandler localOperationsHandler(MediaSourcePlugin source) {
        return new LocalOperationsHandler(source.getMediaMetadata(), source,
                source.getSourceLocalTwinDetectionPolicy(), source.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(source, false), new SourceExcludedItemsConstraint(source));
    }

    /** A photo another device uploaded, brought into the gallery by a refresh. */
    public static Tuple refreshedServerPhoto(TestServer server, String name, byte[] bytes) throws Exception {
        String guid = server.upload(name, bytes);
        MediaSourcePlugin gallery = gallery();
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
        Long id = gallery.getGuidsIdsMapping().get(guid);
        assertNotNull("refreshed into the gallery", id);
        return MediaMetadataUtils.retrieveItemTuple(id, gallery.getMetadataTable());
    }
}
