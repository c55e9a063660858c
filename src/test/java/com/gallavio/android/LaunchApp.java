/*
 * Walks the app's startup chain. It builds the launcher activity, or the one chosen by property,
 * then follows each activity that activity starts until none comes. It then prints the last
 * activity's view tree, saves a screenshot of its window and prints any synclog.txt found under
 * the app data or external storage directory.
 */
package com.gallavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=LaunchApp [-Dactivity=CLASS]
 * (outside surefire's default patterns, so mvn test does not run it). Prints the view tree and
 * writes target/screenshots/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A -Dactivity value overrides the launcher class, while the launch intent itself is
        // reused with only its target changed.
        String name = System.getProperty("activity", intent.getComponent().getClassName());
        intent.setClassName(app, name);
        System.out.println("Application: " + app.getClass().getName() + "  activity: " + name);
        // setup() drives the lifecycle through resume and makes the window visible. This lays the
        // views out, giving them sizes for the dump and the screenshot.
        Activity shown = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        Intent next = awaitNextActivity(shown);
        // A started intent without an explicit component cannot be built as an activity here, so
        // the chain stops at it.
        while (next != null && next.getComponent() != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
            next = awaitNextActivity(shown);
        }
        View root = shown.getWindow().getDecorView();
        dump(root, "");
        // The decor view must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screenshots/" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The app data directory is the parent of filesDir. A null entry here is treated by find
        // as holding nothing.
        for (File dir : new File[] {app.getFilesDir().getParentFile(), Environment.getExternalStorageDirectory()}) {
            File log = find(dir, "synclog.txt");
            if (log != null) {
                System.out.println("App log " + log + ":");
                System.out.println(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    private static File find(File dir, String name) {
        // Searches depth first and returns the first file with exactly that name. A directory
        // whose listFiles gives null is skipped.
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], name) : name.equals(files[i].getName()) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app's threads and the main looper run for a while; the activity it starts next, or null. */
    private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        // Runs up to 50 rounds, each idling the looper 100 ms and sleeping 100 ms for background
        // threads. That gives about 10 s before giving up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // reported once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry, such as generated ones, throw here and are printed
            // without a name.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String vis = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]" + vis);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
