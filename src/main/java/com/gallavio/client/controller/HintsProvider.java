/*
 * Supplies hint types: a Maybe that may be empty for high priority, a Single list for low.
 */
package com.gallavio.client.controller;

import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Single;

public interface HintsProvider {

    Maybe<NotificationTriggerFactory.Type> getHighPriorityHint();

    Single<List<NotificationTriggerFactory.Type>> getLowPriorityHints();
}
