/*
 * Builds the list for the app restore screen: each app from the restored list, flagged with
 * whether it is installed. getViewModel zips the two Single sources and runs composeArray on their
 * results. It subscribes on the io scheduler, so both lists load off the caller's thread.
 */
package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListRestoreScreenController {

    public static class UIEntry {

        private final String appName;

        private final String packageName;

        private final boolean installed;

        public UIEntry(String appName, String packageName, boolean installed) {
            this.appName = appName;
            this.packageName = packageName;
            this.installed = installed;
        }

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isInstalled() {
            return installed;
        }
    }

    private Single<ArrayList<AppEntry>> restoredApps;
    private Single<ArrayList<AppEntry>> installedApps;

    public AppListRestoreScreenController(Single<ArrayList<AppEntry>> restoredApps,
                                          Single<ArrayList<AppEntry>> installedApps) {
        this.restoredApps = restoredApps;
        this.installedApps = installedApps;
    }

    private UIEntry[] composeArray(List<AppEntry> restoredApps , List<AppEntry> installedApps) {
        List<UIEntry> copy = new ArrayList<>();
        for(AppEntry lhs : restoredApps) {
            // Installed is decided by List.contains, so it depends on AppEntry's equals; apps
            // found only in the installed list are not shown.
            boolean contains = installedApps.contains(lhs);
            copy.add(new UIEntry(lhs.getApplicationName(), lhs.getPackageName(), contains));
        }
        Collections.sort(copy, UIEntryComparator.INSTANCE);
        return copy.toArray(new UIEntry[copy.size()]);
    }

    public Single<UIEntry[]> getViewModel() {
        // Nothing runs until the Single is subscribed, and if either source fails the zipped
        // Single fails too.
        return Single.zip(restoredApps, installedApps, this::composeArray)
                .subscribeOn(Schedulers.io());
    }

    private static class UIEntryComparator implements Comparator<UIEntry> {

        private static UIEntryComparator INSTANCE = new UIEntryComparator();

        /**
         * Apps that are not installed sort before installed ones, and within each group they sort
         * by app name with the case-sensitive String.compareTo. For example, an uninstalled Zebra
         * comes before an installed Alpha.
         */
        @Override
        public int compare(UIEntry lhs, UIEntry rhs) {
            int compare = 0;

            if(lhs.installed == rhs.installed) {
                compare = 0;
            } else if(lhs.installed) {
                compare = 1;
            } else {
                compare = -1;
            }
            if(compare == 0) {
                compare += lhs.getAppName().compareTo(rhs.getAppName());
            }
            return compare;
        }
    }
}
