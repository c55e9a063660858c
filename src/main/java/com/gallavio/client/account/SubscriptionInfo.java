package com.gallavio.client.account;

import com.gallavio.functional.Optional;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtil;

/**
 * A subscription of the user: the plan name, its status ("active", "canceled", "migrated", ...),
 * the next renewal and delete dates, the time left and the plan it is migrating to.
 */
public class SubscriptionInfo {

    private String plan;
    private String status;
    private String nextRenewal;
    private String deleteDate;
    private String migrateToPlan;
    private Long remainingTime;
    private SubscriptionPlan subscriptionPlan;

    /**
     * Reads the fields of a subscription object of the server; the absent ones stay null.
     */
    public SubscriptionInfo(JSONObject jsonSubscription) {
        plan = jsonSubscription.optString("plan", null);
        status = jsonSubscription.optString("status", null);
        nextRenewal = jsonSubscription.optString("nextrenewal", null);
        deleteDate = jsonSubscription.optString("deletedate", null);
        migrateToPlan = jsonSubscription.optString("migratetoplan", null);
        if (jsonSubscription.has("remainingtime")) {
            remainingTime = jsonSubscription.optLong("remainingtime", 0);
        }
    }

    public String getPlan() {
        return plan;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public boolean hasStatus(String status) {
        return status != null && status.equals(this.status);
    }

    /**
     * The time left on this subscription (milliseconds), when the server gives it.
     */
    public Optional<Long> getRemainingTime() {
        return Optional.ofNullable(remainingTime);
    }

    /**
     * True while the server is moving the user to another plan.
     */
    public boolean isMigrateToPlanInProgress() {
        return StringUtil.isNotNullNorEmpty(migrateToPlan);
    }

    public SubscriptionPlan getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    @Override
    public String toString() {
        return "plan: " + plan + ", status: " + status + ", next renewal: " + nextRenewal
                + ", delete date: " + deleteDate + ", migrate to plan: " + migrateToPlan;
    }
}
