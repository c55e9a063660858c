/*
 * Runs a one-time upgrade step, guarded by a pending flag in the configuration. upgradeIfNeeded
 * runs the step, then clears the flag and saves the configuration. The step queries the user
 * profile and then starts an asynchronous family-members update. Its success callback schedules a
 * Family Hub refresh if the family plugin is enabled. Each stage logs and swallows its own
 * exceptions.
 */
package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Performs needed upgrades when upgrading to the Morellino version 14.5 (or
 * when upgrading to a new version when the upgrade did not take place yet).
 */
public class MorellinoUpgrader {

    private static final String TAG_LOG = "MorellinoUpgrader";

    private final Configuration configuration;
	private final Controller controller;
	private final Context appContext;

	public MorellinoUpgrader(Controller controller, Configuration configuration, Context appContext) {
		this.configuration = configuration;
		this.controller = controller;
		this.appContext = appContext;
	}

	public void upgradeIfNeeded() {
		if (configuration.isMorellinoUpgradePending()) {
			if (Log.isLoggable(Log.INFO)) {
				Log.info(TAG_LOG, "Performing upgrade to Morellino version 14.5");
			}
			upgrade();
			// The flag is cleared whenever upgrade returns, including the early return for a
			// pending credentials check and failed stages, so this step is not attempted again.
			configuration.setMorellinoUpgradePending(false);
			configuration.save();
		}
	}

	private void upgrade() {
		// Skip the upgrades when the user hasn't been authenticated yet
		if (configuration.isCredentialsCheckPending()) {
			return;
		}

		// A failed profile query is only logged at info level and does not stop the family update
		// that follows.
		queryProfile();
		updateFamilyHubStatus();
	}

    private void triggerFamilyHubRefresh() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering Family Hub refresh");
        }
        try {
            if (controller.getRefreshablePluginManager().getFamilyPlugin().getConfig().getEnabled()) {
                // The refresh is scheduled only when the family plugin's config is enabled, and
                // the plugin id is passed as a boxed Integer.
                PlatformFactory.createRefreshScheduler().schedule(false, Integer.valueOf(RefreshablePluginManager.FAMILY_ID));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to trigger family hub refresh");
        }
    }

	private void queryProfile() {
		try {
			new ProfileHelper(controller).getUserProfile();
		} catch (Exception e) {
			Log.info(TAG_LOG, "Unable to get user profile during upgrade");
		}
	}

	private void updateFamilyHubStatus() {
		if (Log.isLoggable(Log.INFO)) {
			Log.info(TAG_LOG, "Updating Family Hub status");
		}
		try {
			// execute only starts the task, so upgradeIfNeeded clears the flag and saves before
			// the update finishes. The catch covers only exceptions thrown while creating or
			// starting the task.
			new AndroidFamilyAsyncTasks.UpdateFamilyMembers(appContext, new AndroidFamilyAsyncTasks.FamilyOperationCallback() {

                @Override
                public void onFamilyOperationSuccess() {
                    triggerFamilyHubRefresh();
                }

                // On failure nothing is logged and no refresh is scheduled.
                @Override
                public void onFamilyOperationFailure(String errorMessage) {
                }

            }).execute();
		} catch (Exception e) {
			Log.error(TAG_LOG, "Unable to update family hub information");
		}
	}

}
