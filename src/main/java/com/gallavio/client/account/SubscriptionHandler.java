package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;

import io.reactivex.Completable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The subscriptions of the user on the server: the plans offered, the current subscription and
 * its history, and the change or cancellation of the plan. There is no payment in the client:
 * the server decides, and answers 402 (PaymentRequiredException) for a plan that is not paid.
 */
public class SubscriptionHandler {

    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();

    private static final String SUBSCRIPTION = "subscription";
    private static final String PLANS = "subscription/plan";
    private static final String HISTORY = "subscription/history";

    /**
     * Store key of the current subscription kept by setSubscriptionInfo.
     */
    public static final String STORE_KEY_SUBSCRIPTION = "subscription";

    private final Configuration configuration;
    private SapiHandler sapiHandler;

    public SubscriptionHandler(Configuration configuration) {
        this.configuration = configuration;
        this.sapiHandler = createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * The plans of the server, in the server's order.
     *
     * @param includeNotActivateable false leaves out the plans the user cannot activate
     */
    public Vector<Plan> getAvailableSubscriptionPlans(boolean includeNotActivateable)
            throws SapiException, IOException, JSONException {
        JSONObject data = query(PLANS, "get", null, "GET");
        Vector<Plan> plans = new Vector<Plan>();
        JSONArray jsonPlans = data != null ? data.optJSONArray("plans") : null;
        if (jsonPlans == null) {
            return plans;
        }
        for (int i = 0; i < jsonPlans.length(); i++) {
            SubscriptionPlan plan = JsonParserImpl.getNewInstance().fromJson(
                    jsonPlans.getJSONObject(i).toString(), SubscriptionPlan.class);
            if (includeNotActivateable || Boolean.TRUE.equals(plan.getActivateable())) {
                plans.addElement(plan);
            }
        }
        return plans;
    }

    /**
     * The plan with the given name among all the plans of the server, null when there is none.
     */
    public SubscriptionPlan getCurrentSubscriptionByPlan(String planName)
            throws SapiException, IOException, JSONException {
        for (Plan plan : getAvailableSubscriptionPlans(true)) {
            if (plan.getName() != null && plan.getName().equals(planName)) {
                return (SubscriptionPlan) plan;
            }
        }
        return null;
    }

    /**
     * The current subscription. A user without one gets a SapiException with code SUB-1002.
     */
    public SubscriptionInfo getCurrentSubscriptionInfo() throws SapiException, IOException, JSONException {
        JSONObject data = query(SUBSCRIPTION, "get", null, "GET");
        if (data == null) {
            throw new SapiException.Unknown();
        }
        return new SubscriptionInfo(data);
    }

    /**
     * The subscriptions the user had, the current one included.
     */
    public List<SubscriptionInfo> getSubscriptionHistory() throws SapiException, IOException, JSONException {
        JSONObject data = query(HISTORY, "get", null, "GET");
        List<SubscriptionInfo> history = new ArrayList<SubscriptionInfo>();
        JSONArray subscriptions = data != null ? data.optJSONArray("subscriptions") : null;
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.length(); i++) {
                history.add(new SubscriptionInfo(subscriptions.getJSONObject(i)));
            }
        }
        return history;
    }

    /**
     * Reads the current subscription and keeps it in the Store; nothing is kept when the user has
     * none.
     */
    public void setSubscriptionInfo() throws SapiException, IOException, JSONException {
        if (configuration.isCredentialsCheckPending()) {
            // Nobody is signed in: there is no subscription to keep
            return;
        }
        try {
            JSONObject data = query(SUBSCRIPTION, "get", null, "GET");
            if (data != null) {
                Controller.getInstance().getStore().put(STORE_KEY_SUBSCRIPTION, data.toString());
            }
        } catch (SapiException e) {
            if (!"SUB-1002".equals(e.getCode())) {
                throw e;
            }
            Log.info(TAG_LOG, "The user has no subscription");
        }
    }

    /**
     * Asks the server to move the user to the plan.
     */
    public SaveSubscriptionPlanResponse saveSubscriptionPlan(Plan plan)
            throws SapiException, IOException, JSONException {
        JSONObject jsonPlan = new JSONObject();
        jsonPlan.put("plan", plan.getName());
        JSONObject body = new JSONObject();
        body.put("data", jsonPlan);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Saving subscription plan " + plan.getName());
        }
        JSONObject data = query(PLANS, "save", body, "POST");
        return new SaveSubscriptionPlanResponse(data);
    }

    /**
     * saveSubscriptionPlan run when subscribed to.
     */
    public Completable saveSubscription(Plan plan) {
        return Completable.fromAction(() -> saveSubscriptionPlan(plan));
    }

    public void cancelSubscriptionPlan() throws SapiException, IOException, JSONException {
        Log.info(TAG_LOG, "Cancelling the subscription plan");
        query(PLANS, "cancel", null, "POST");
    }

    /**
     * Sends the call and returns the data of the response. An error in the response is thrown as
     * a SapiException with the server's code.
     */
    private JSONObject query(String resource, String action, JSONObject body, String method)
            throws SapiException, IOException, JSONException {
        JSONObject response = sapiHandler.query(resource, action, null, null, body, method);
        if (SapiResultError.hasError(response)) {
            SapiResultError error = SapiResultError.extractFromSapiResponse(response);
            Log.error(TAG_LOG, "Error in " + resource + " " + action + ": " + error.getCode());
            throw new SapiException(error.getCode(), error.getMessage(), error.getCause());
        }
        return response != null ? response.optJSONObject("data") : null;
    }

    /**
     * The server's answer to a plan change: the plan now active, its next renewal and the plan
     * the user is being migrated to, if any.
     */
    public static class SaveSubscriptionPlanResponse {

        private String plan;
        private String nextRenewal;
        private String migrateToPlan;

        public SaveSubscriptionPlanResponse(JSONObject data) {
            if (data != null) {
                plan = data.optString("plan", null);
                nextRenewal = data.optString("nextrenewal", null);
                migrateToPlan = data.optString("migratetoplan", null);
            }
        }

        public String getPlan() {
            return plan;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }
    }
}
