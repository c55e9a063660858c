package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.util.Log;

/**
 * The family hub operations that go to the server, run off the UI thread. Each task reports its
 * outcome to an optional FamilyOperationCallback on the UI thread.
 */
public class AndroidFamilyAsyncTasks {

    private static final String TAG_LOG = "AndroidFamilyAsyncTasks";

    public interface FamilyOperationCallback {
        void onFamilyOperationSuccess();

        void onFamilyOperationFailure(String description);
    }

    /**
     * Runs one family operation and returns the exception it failed with, or null on success.
     */
    private abstract static class FamilyOperationTask extends AsyncTask<Void, Void, Exception> {

        protected final Context context;
        private final FamilyOperationCallback callback;

        FamilyOperationTask(Context context, FamilyOperationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        protected abstract void runOperation(FamilyHelper familyHelper) throws Exception;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                runOperation(FamilyHelper.getInstance());
                return null;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Family operation failed", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (callback == null) {
                return;
            }
            if (error == null) {
                callback.onFamilyOperationSuccess();
            } else {
                callback.onFamilyOperationFailure(error.getMessage());
            }
        }
    }

    /**
     * The current user leaves the family.
     */
    public static class Exit extends FamilyOperationTask {

        public Exit(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.leaveFamily();
        }
    }

    /**
     * The family owner deletes the family for all its members.
     */
    public static class Delete extends FamilyOperationTask {

        public Delete(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.deleteFamily();
        }
    }

    /**
     * Reads the family members and the family hub enabled status from the server.
     */
    public static class UpdateFamilyMembers extends FamilyOperationTask {

        public UpdateFamilyMembers(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.updateFamilyMembersAndEnabledStatus();
        }
    }
}
