/*
 * Keeps the network constraint derived from the configured bandwidth saver status in a
 * process-wide BehaviorSubject, so a subscriber gets the latest value at once and then each later
 * one. init registers on the bus for configuration changes only once, and receiveMessage
 * republishes only for bandwidth saver changes. Before init, getStatus and asObservable read the
 * configuration themselves on first use, but changes made later reach nobody until init has run.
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
 * Publishes the network constraint set by the bandwidth saver, at init and at each change of it.
 */
public class NetworkConstraintObserver implements BusMessageHandler {

    private static NetworkConstraintObserver instance;

    private final BehaviorSubject<NetworkConstraint> subject = BehaviorSubject.create();
    private boolean initialized = false;

    public static synchronized NetworkConstraintObserver getInstance() {
        if (instance == null) {
            instance = new NetworkConstraintObserver();
        }
        return instance;
    }

    private NetworkConstraintObserver() {
    }

    public synchronized void init() {
        if (!initialized) {
            initialized = true;
            BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        }
        // This runs on every init call, not only the first, so a repeated init publishes the
        // current constraint again even when it has not changed.
        notifyCurrent();
    }

    private void notifyCurrent() {
        subject.onNext(NetworkConstraint.fromBandwidthSaverStatus(
                Controller.getInstance().getConfiguration().getBandwidthSaverStatus()));
    }

    public NetworkConstraint getStatus() {
        if (!subject.hasValue()) {
            notifyCurrent();
        }
        return subject.getValue();
    }

    public Observable<NetworkConstraint> asObservable() {
        if (!subject.hasValue()) {
            notifyCurrent();
        }
        return subject;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (((Configuration.ConfigurationChangeMessage) message).getType() == Configuration.CHANGE_BANDWIDTH_SAVER) {
            notifyCurrent();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
