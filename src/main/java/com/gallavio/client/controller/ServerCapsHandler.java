/*
 * Refreshes what the client knows about the server. It downloads the system information, stores it
 * in the configuration, and reports features that became supported since the previous stored copy.
 * It then updates the subscription flag and the subscription info. startServerCapsCheck is the
 * entry point and runs the whole sequence either on a new thread or on the caller's thread. Each
 * step catches its own failures, so a failed system information download still lets the
 * subscription checks run.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.upgrade.INewFeaturesHandler;
import com.gallavio.client.upgrade.NewFeaturesHandler;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ServerCapsHandler {

    private static final String TAG_LOG = ServerCapsHandler.class.getSimpleName();

    private Configuration configuration;
    private SubscriptionHandler subscriptionHandler;

    public ServerCapsHandler(Configuration configuration, SubscriptionHandler subscriptionHandler) {
        this.configuration = configuration;
        this.subscriptionHandler = subscriptionHandler;
    }

    /**
     * With inNewThread false, the network calls block the caller until every step has finished.
     */
    public void startServerCapsCheck(boolean shouldCheckTheCredentialStatus, boolean inNewThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "startServerCapsCheck");
        }
        // check for the system informations and subscriptions
        if (inNewThread) {
            new Thread(() -> retrieveServerCapabilities(shouldCheckTheCredentialStatus)).start();
        } else {
            retrieveServerCapabilities(shouldCheckTheCredentialStatus);
        }
    }

    private void checkAvailableSubscriptions(boolean shouldCheckTheCredentialStatus) {
        // When the caller asks for it and the credential check is still pending, the subscription
        // availability check is skipped and the stored flag keeps its value.
        if (shouldCheckTheCredentialStatus && configuration.isCredentialsCheckPending()) {
            // checkCredentials was not yet called
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Credentials are not ready to check server caps");
            }
            return;
        }

        checkAvailableSubscriptions();
    }

    private void checkAvailableSubscriptions() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "checkAvailableSubscriptions");
        }
        try {
            Vector<Plan> available_subscription_plans = subscriptionHandler.getAvailableSubscriptionPlans(false);
            // A null or empty plan list disables subscriptions. NotSupportedCallException also
            // disables them, while any other failure is only logged and keeps the previous
            // setting.
            setSubscriptionsEnabled(available_subscription_plans != null && available_subscription_plans.size() > 0);
        } catch (NotSupportedCallException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Subscriptions are not supported by the server");
            }
            setSubscriptionsEnabled(false);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Cannot check subscriptions", e);
            }
        }
    }

    protected void retrieveServerCapabilities(boolean shouldCheckTheCredentialStatus) {

        Log.trace(TAG_LOG, () -> "retrieveServerCapabilities");

        SystemInformationHandler systemInformationHandler = null;
        JSONObject oldServerCaps = null;
        boolean handlerReady = false;
        try {
            systemInformationHandler = getSystemInformationHandler();
            oldServerCaps = new JSONObject();
            handlerReady = true;
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Cannot get system informations", e);
            }
        }

        // The stored JSON must be read before setSystemInformationJson overwrites it below;
        // otherwise the comparison would see the same data as both old and new. If parsing fails,
        // the empty object created above is used as the old state.
        if (handlerReady) {
            try {
                oldServerCaps = new JSONObject(Controller.getInstance().getConfiguration().getSystemInformationJson());
            } catch (Exception ignore) {
            }
            try {
                // Any failure here, whether in the download, the storing or the new-feature
                // handling, is ignored silently. The previous system information stays stored only
                // if the failure came before setSystemInformationJson.
                JSONObject newServerCaps = systemInformationHandler.getSystemInformationFromServer();
                Controller.getInstance().getConfiguration().setSystemInformationJson(newServerCaps.toString());

                List<ServerCaps.Feature> neFeatures = extractNewFeatures(oldServerCaps, newServerCaps);
                INewFeaturesHandler newFeaturesHandler = createNewFeaturesHandler();
                newFeaturesHandler.handleNewFeatures(neFeatures);
            } catch (Exception ignore) {
            }
        }

        // Runs whether or not getting the handler or the download succeeded.
        checkAvailableSubscriptions(shouldCheckTheCredentialStatus);

        try{
            checkSubscritpion();
        } catch(Exception e) {
            Log.error(TAG_LOG, () -> "Cannot get the Premium Subscription", e);
        }
    }

    private void checkSubscritpion() throws Exception{
        subscriptionHandler.setSubscriptionInfo();
    }


    /**
     * A feature counts as new when the old capabilities do not support it and the new ones do. For
     * example, a stored sapi version of 13.0.0 and a downloaded 13.1.0 report TRASH, provided
     * branding enables it, while FOLDER_SYNC holds in both and is not reported. Features whose
     * check throws, as on an unknown sapi version, are skipped rather than reported.
     */
    private List<ServerCaps.Feature> extractNewFeatures(JSONObject oldServerCaps, JSONObject newServerCaps) {
        List<ServerCaps.Feature> neFeatures = new ArrayList<>();
        ServerCaps oldCaps = ServerCaps.from(SystemInformationModel.fromJSON(oldServerCaps));
        ServerCaps newCaps =ServerCaps.from(SystemInformationModel.fromJSON(newServerCaps));

        for (ServerCaps.Feature feature : ServerCaps.Feature.values()) {
            try {
                if (!oldCaps.isSupported(feature) && newCaps.isSupported(feature)) {
                    neFeatures.add(feature);
                }
            } catch (Exception e) {
                // ignore it, thrown on an unknown sapi version
            }
        }
        return neFeatures;
    }

    /**
     * Protected factory methods like this one and createNewFeaturesHandler let a subclass supply
     * its own handlers.
     */
    protected SystemInformationHandler getSystemInformationHandler() {
        return new SystemInformationHandler(configuration);
    }

    /**
     * Saves the configuration on every change so the flag persists.
     */
    private void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        configuration.setSubscriptionsEnabled(subscriptionsEnabled);
        configuration.save();
    }

    protected INewFeaturesHandler createNewFeaturesHandler() {
        return NewFeaturesHandler.getNewInstance();
    }

}
