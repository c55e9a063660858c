/*
 * Keeps the roaming constraint derived from the configured roaming saver status in a process-wide
 * BehaviorSubject, so a subscriber gets the latest value at once and then each later one. init
 * registers on the bus for configuration changes once and publishes. receiveMessage republishes
 * only for roaming saver changes: status 2 becomes OFF and any other status becomes ON. Before
 * init, getStatus and asObservable read the configuration on first use, but later changes are not
 * seen until init.
 */
package com.gallavio.client.network;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Publishes the roaming constraint set by the roaming saver, at init and at each change of it.
 */
public class RoamingConstraintObserver implements BusMessageHandler {

    private static RoamingConstraintObserver instance;

    private final BehaviorSubject<RoamingConstraint> subject = BehaviorSubject.create();
    private boolean initialized = false;

    public static synchronized RoamingConstraintObserver getInstance() {
        if (instance == null) {
            instance = new RoamingConstraintObserver();
        }
        return instance;
    }

    private RoamingConstraintObserver() {
    }

    public synchronized void init() {
        if (!initialized) {
            initialized = true;
            BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        }
        notifyCurrent();
    }

    private void notifyCurrent() {
        subject.onNext(RoamingConstraint.fromRoamingSaverStatus(
                Controller.getInstance().getConfiguration().getRoamingSaverStatus()));
    }

    public RoamingConstraint getStatus() {
        if (!subject.hasValue()) {
            notifyCurrent();
        }
        return subject.getValue();
    }

    public Observable<RoamingConstraint> asObservable() {
        if (!subject.hasValue()) {
            notifyCurrent();
        }
        return subject;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // The cast relies on this handler being registered only for ConfigurationChangeMessage,
        // which is what init does.
        if (((Configuration.ConfigurationChangeMessage) message).getType() == Configuration.CHANGE_ROAMING_SAVER) {
            notifyCurrent();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
