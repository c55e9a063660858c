package com.gallavio.client.account;

import com.gallavio.sapi.models.subscription.Plan;

/**
 * A plan offered by the server (subscription/plan), read from the same JSON as {@link Plan}.
 */
public class SubscriptionPlan extends Plan {
}
