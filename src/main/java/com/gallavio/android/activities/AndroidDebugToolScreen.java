/*
 * Loads the current log once, in onCreate, into a selectable TextView inside a ScrollView, then
 * scrolls to the end. Log.getCurrentLogContent holds either the log text itself or, for
 * FILE_CONTENT, a file path that readLog reads line by line as UTF-8.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.LogContent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The hidden debug tool (ten taps on the log level title of the settings): shows the current log
 * of the app, as the log appender keeps it. It is never reported to the monitor.
 */
public class AndroidDebugToolScreen extends BasicFragmentBackActivity {

    private static final String TAG_LOG = AndroidDebugToolScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Debug");
        TextView logView = new TextView(this);
        logView.setTextIsSelectable(true);
        logView.setText(readLog());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);
        // Posted so the scroll runs after layout; before layout the child has no measured height,
        // so there is no bottom to scroll to.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private String readLog() {
        LogContent logContent = Log.getCurrentLogContent();
        if (logContent.getContentType() != LogContent.FILE_CONTENT) {
            return logContent.getContent();
        }
        StringBuilder text = new StringBuilder();
        // Each line is rejoined with one newline, so a file without a final newline gains one. A
        // read failure is logged with the path, and the view then shows an empty text.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(logContent.getContent()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the log file " + logContent.getContent(), e);
            return "";
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.DEBUG_TOOL_ID;
    }
}
