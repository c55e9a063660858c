/*
 * Checks and requests Android runtime permissions by group name. A static table maps each
 * supported group to its individual permissions; Check treats a group as granted only when every
 * mapped permission is granted. Request's request methods first drop groups already granted, then
 * either run an optional callback or ask the system for the remaining permissions in one call,
 * optionally after a disclaimer dialog. Analytics, when set, supplies the event names reported
 * around those dialogs.
 */
package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.util.Pair;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permissions {

    /**
     * Supplies event names; each is passed to MonitorReporterUtils.reportEvent at the matching
     * moment, so an implementation only chooses the names.
     */
    public interface Analytics {
        String allPermissionsGranted();

        String disclaimerShown();

        String disclaimerRepliedOk();

        String disclaimerRepliedKo();

        String warnNotGrantedShown();

        String warnNotGrantedRepliedOk();

        String warnNotGrantedRepliedKo();

    }

    /**
     * Four groups, two permissions each; groups absent here are ignored by every lookup and so
     * count as granted.
     */
    private static final Map<String, String[]> PERMISSIONS_FROM_GROUPS = new HashMap<>();

    static {
        PERMISSIONS_FROM_GROUPS.put(Manifest.permission_group.CONTACTS, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        });
        PERMISSIONS_FROM_GROUPS.put(Manifest.permission_group.SMS, new String[]{
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS
        });
        PERMISSIONS_FROM_GROUPS.put(Manifest.permission_group.STORAGE, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        PERMISSIONS_FROM_GROUPS.put(Manifest.permission_group.PHONE, new String[]{
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG
        });
    }

    /** Gets all individual permissions from a group */
    private static String[] getPermissionsFrom(String... permGroups) {
        // Unknown groups add nothing, and a group listed twice adds its permissions twice; order
        // follows the arguments. Example: STORAGE then CONTACTS give READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS.
        ArrayList<String> perms = new ArrayList<>();
        for (String permGroup : permGroups) {
            if(PERMISSIONS_FROM_GROUPS.containsKey(permGroup)) {
                String[] permGroupPerms = PERMISSIONS_FROM_GROUPS.get(permGroup);
                for (String perm : permGroupPerms) {
                    perms.add(perm);
                }
            }
        }
        return perms.toArray(new String[perms.size()]);
    }

    /** Return a list of all permissions group used by the app and whether they have been granted or not */
    @SuppressWarnings(value = "unchecked")
    public static List<Pair<String, Boolean>> listAllPermissionGroup(Context context) {
        // One pair per mapped group, in HashMap key order, which is not fixed; fromIterable with
        // no scheduler emits on the calling thread, so blockingGet completes there.
        return Observable.fromIterable(PERMISSIONS_FROM_GROUPS.keySet())
                .map(group -> new Pair<>(group, Check.from(context).isGranted(group)))
                .toList()
                .blockingGet();
    }

    /**
     * A builder bound to one activity: set the optional analytics and callback first, then call
     * one of the request methods.
     */
    public static class Request {

        private final Activity activity;
        private Analytics analytics;
        private Runnable alreadyGrantedRunnable;

        public static Request from(Activity activity) {
            return new Request(activity);
        }

        private Request(Activity activity) {
            this.activity = activity;
        }

        public Request with(Analytics analytics){
            this.analytics = analytics;
            return this;
        }

        public Request ifAlreadyGrantedCall(Runnable runnable) {
            alreadyGrantedRunnable = runnable;
            return this;
        }

        /**
         * Returns true only when the system request was issued. Example: with STORAGE granted and
         * CONTACTS not, request(STORAGE, CONTACTS) asks for READ_CONTACTS and WRITE_CONTACTS; if
         * both groups were granted, the callback runs and false is returned. An unknown group
         * counts as granted and is filtered out.
         */
        public boolean request(String... permGroups) {
            permGroups = filterNotGranted(permGroups);
            if (permGroups.length == 0) {
                if(alreadyGrantedRunnable != null){
                    alreadyGrantedRunnable.run();
                }
                return false;
            }
            // pass all permissions of the groups in one request
            ArrayList<String> perms = new ArrayList<>();
            for (String permGroup : permGroups) {
                if(PERMISSIONS_FROM_GROUPS.containsKey(permGroup)){
                    String[] permGroupPerms = PERMISSIONS_FROM_GROUPS.get(permGroup);
                    for (String perm : permGroupPerms) {
                        perms.add(perm);
                    }
                }
            }
            if (perms.isEmpty()) {
                return false;
            }
            // Request code 0 is fixed, so the activity's permission result callback sees 0 for
            // every request made here.
            ActivityCompat.requestPermissions(activity, perms.toArray(new String[perms.size()]), 0);
            return true;
        }

        public boolean requestStoragePermission(){
            return request(Manifest.permission_group.STORAGE);
        }

        public boolean requestContactsPermission() {
            return request(Manifest.permission_group.CONTACTS);
        }

        public boolean requestSmsPermission() {
            return request(Manifest.permission_group.SMS);
        }

        public boolean requestPhonePermission() {
            return request(Manifest.permission_group.PHONE);
        }

        /**
         * Filters like request, but shows the disclaimer instead of asking directly and returns
         * true once it is shown. Accepting calls request, which filters again; declining finishes
         * the activity.
         */
        public boolean requestWithDisclaimer(String... permGroups) {
            permGroups = filterNotGranted(permGroups);
            if (permGroups.length == 0) {
                if(alreadyGrantedRunnable != null){
                    alreadyGrantedRunnable.run();
                }
                return false;
            }
            // A copy is needed because permGroups is reassigned above and a lambda may only
            // capture effectively final locals.
            String[] finalPermGroups = permGroups;
            PermissionsDisclaimer.from(activity)
                    .with(analytics)
                    .show(
                            finalPermGroups,
                            () -> {
                                request(finalPermGroups);
                            },
                            () -> onExitFromDisclaimer()
                    );
            return true;
        }

        /**
         * Returns true when the denied-permissions dialog was shown; when everything is granted it
         * reports allPermissionsGranted, if analytics is set, and returns false.
         */
        public boolean warnIfNotGranted(String... permGroups) {
            if (!isGranted(permGroups)) {
                warnNotGranted();
                return true;
            } else {
                if (analytics != null) {
                    MonitorReporterUtils.reportEvent(analytics.allPermissionsGranted());
                }
            }
            return false;
        }

        public void warnNotGranted() {
            PermissionsDisclaimer.from(activity)
                    .with(analytics)
                    .showDeniedPermissions();
        }

        private boolean isGranted(String... permGroups) {
            return Check.from(activity).isGranted(permGroups);
        }

        /**
         * Checks each group on its own and keeps the argument order.
         */
        private String[] filterNotGranted(String... permGroups) {
            ArrayList<String> notGrantedPermGroups = new ArrayList<>();
            for (String perm: permGroups) {
                if(!Check.from(activity).isGranted(perm)) {
                    notGrantedPermGroups.add(perm);
                }
            }
            return notGrantedPermGroups.toArray(new String[notGrantedPermGroups.size()]);
        }

        private void onExitFromDisclaimer() {
            activity.finish();
        }

    }

    public static class Check {
        private final Context context;

        public static Check from(Context context) {
            return new Check(context);
        }

        private Check(Context context) {
            this.context = context;
        }

        /**
         * No groups, or only unmapped ones, leave the loop empty and yield true; otherwise it
         * stops at the first permission not granted.
         */
        public boolean isGranted(String... permGroups) {
            for (String p : Permissions.getPermissionsFrom(permGroups)) {
                if(ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
            return true;
        }

        public boolean isContactsPermissionGranted() {
            return isGranted(Manifest.permission_group.CONTACTS);
        }

        public boolean isStoragePermissionGranted() {
            return isGranted(Manifest.permission_group.STORAGE);
        }

        public boolean isPhonePermissionGranted() {
            return isGranted(Manifest.permission_group.PHONE);
        }

        public boolean isSmsPermissionGranted() {
            return isGranted(Manifest.permission_group.SMS);
        }

    }

}
