package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user-installed apps, as written to and read from an app list backup file. Serializable so
 * the restore screen gets it as an intent extra.
 */
public class AppListSnapshot implements Serializable {

    private ArrayList<AppEntry> entries;

    public AppListSnapshot(ArrayList<AppEntry> entries) {
        this.entries = entries;
    }

    public ArrayList<AppEntry> getEntries() {
        return entries;
    }
}
