package com.gallavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the installed apps from the package manager, off the main thread.
 */
public class PackageManagerWrapper {

    /**
     * Every installed app, system apps included.
     */
    public static Single<ArrayList<AppEntry>> getAllApps(Context context) {
        return Single.fromCallable(() -> getApps(context, false)).subscribeOn(Schedulers.io());
    }

    /**
     * The apps the user installed: system apps are left out.
     */
    public static Single<ArrayList<AppEntry>> getUserInstalledApps(Context context) {
        return Single.fromCallable(() -> getApps(context, true)).subscribeOn(Schedulers.io());
    }

    /**
     * The icon of the installed app with the given package; an error when it is not installed.
     */
    public static Maybe<Drawable> getIconForApp(Context context, String packageName) {
        return Maybe.fromCallable(() -> context.getPackageManager().getApplicationIcon(packageName))
                .subscribeOn(Schedulers.io());
    }

    private static ArrayList<AppEntry> getApps(Context context, boolean userInstalledOnly) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        for (ApplicationInfo info : installed) {
            if (userInstalledOnly && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            apps.add(new AppEntry(String.valueOf(pm.getApplicationLabel(info)), info.packageName));
        }
        return apps;
    }
}
