package com.gallavio.client.ui;

import com.gallavio.client.account.SubscriptionInfo;

import java.util.Vector;

public interface ChooseSubscriptionScreen extends Screen {

    void goToNextScreen();

    /**
     * Shows the plans the user can pick; subscriptionInfo, when not null, is the current one.
     */
    void setSubscriptions(Vector plans, SubscriptionInfo subscriptionInfo);
}
