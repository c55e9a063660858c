/*
 * Implements the monitor by recording calls as ReportEntry objects in a list that can be read and
 * cleared. Only the screen resume and pause calls, plain events, app info and app errors are
 * recorded. The job, error, job event and session calls do nothing, so they never appear in the
 * list.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.ui.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MockMonitor implements Monitor {

    /**
     * Entries are appended in call order, and nothing removes them except clearReportsList.
     */
    private List<ReportEntry> reportsList = new ArrayList<>();

    public MockMonitor() {}

    /**
     * Returns the live list, not a copy, so entries added later show up in a list the caller
     * already holds.
     */
    public List<ReportEntry> getReportsList() {
        return reportsList;
    }

    public void clearReportsList() {
        reportsList.clear();
    }

    @Override
    public void init() {}

    @Override
    public String getMonitorId() {
        // The id is null rather than one of the Monitor id constants.
        return null;
    }

    @Override
    public void onActivityResumed(Screen screen) {
        // Only the screen's id is kept, so the entry has an empty name and null extras.
        reportsList.add(new ReportEntry(screen.getScreenId(), ReportType.ACTIVITY_RESUME));
    }

    @Override
    public void onActivityResumed(Screen screen, String activityClassName, HashMap<String, String> extra) {
        reportsList.add(new ReportEntry(screen.getScreenId(), activityClassName, ReportType.ACTIVITY_RESUME, extra));
    }

    @Override
    public void onActivityResumed(Screen screen, HashMap<String, String> extra) {
        reportsList.add(new ReportEntry(screen.getScreenId(), ReportType.ACTIVITY_RESUME, extra));
    }

    @Override
    public void onActivityPaused(Screen screen) {
        reportsList.add(new ReportEntry(screen.getScreenId(), ReportType.ACTIVITY_PAUSE));
    }

    /**
     * Left empty, so calls here leave the reports list unchanged.
     */
    @Override
    public void startJob(String name, HashMap<String, String> extra) {
    }

    @Override
    public void endJob(String name) {
    }

    @Override
    public void sendEvent(String name, HashMap<String, String> extra) {
        reportsList.add(new ReportEntry(name, ReportType.EVENT, extra));
    }

    @Override
    public void sendEvent(String name) {
        reportsList.add(new ReportEntry(name, ReportType.EVENT));
    }

    @Override
    public void sendError(String name, HashMap<String, String> extra) {
    }

    @Override
    public void sendAppInfo(String key, long value) {
        // The number is stored as text, for example 42 becomes "42". The entry has a null screen
        // and an empty name, so the key can be found only in its extras.
        HashMap<String, String> extras = new HashMap<>();
        extras.put(key, String.valueOf(value));
        reportsList.add(new ReportEntry(ReportType.APP_INFO, extras));
    }

    @Override
    public void sendAppInfo(String key, String value) {
        HashMap<String, String> extras = new HashMap<>();
        extras.put(key, value);
        reportsList.add(new ReportEntry(ReportType.APP_INFO, extras));
    }

    @Override
    public void sendJobEvent(String name, String event, HashMap<String, String> extra) {
    }

    @Override
    public void sendJobError(String name, String event, HashMap<String, String> extra) {
    }

    @Override
    public void sendSessionEvent(String name, HashMap<String, String> extra) {
    }

    @Override
    public void sendSessionError(String name, HashMap<String, String> extra) {
    }

    @Override
    public void sendAppError(String name, HashMap<String, String> extra) {
        // The error name is dropped, and only the type and the extras map are kept.
        reportsList.add(new ReportEntry(ReportType.APP_ERROR, extra));
    }
}
