package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

/**
 * Removes from the device the data of the user: the items of every source, the labels, the
 * external services and the storage quota. Platforms add what only they keep.
 */
public class UserDataDeleter {

    private static final String TAG_LOG = UserDataDeleter.class.getSimpleName();

    protected final Controller controller;

    public UserDataDeleter(Controller controller) {
        this.controller = controller;
    }

    public void resetUserData() {
        Log.info(TAG_LOG, "Resetting the user data");
        RefreshablePluginManager refreshablePluginManager = controller.getRefreshablePluginManager();
        if (refreshablePluginManager != null) {
            refreshablePluginManager.resetAllSources();
        }
        Labels labels = controller.getLabels();
        if (labels != null) {
            labels.reset();
        }
        ExternalServices externalServices = controller.getExternalServices();
        if (externalServices != null) {
            externalServices.reset();
        }
        new AccountQuotaHandler(controller.getConfiguration()).resetAccountQuota();
    }
}
