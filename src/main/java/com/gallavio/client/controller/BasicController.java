package com.gallavio.client.controller;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Root of the controllers: holds the notification controller, the labels sync manager and the
 * items whose face hint was already shown in this session.
 */
public abstract class BasicController {

    /**
     * Set by the Controller constructor.
     */
    protected NotificationController notificationController;

    private LabelsSyncManager labelsSyncManager;

    private final Set<Long> faceHintDisplayedSet = Collections.synchronizedSet(new HashSet<Long>());

    public NotificationController getNotificationController() {
        return notificationController;
    }

    /**
     * Created on first call and reused afterwards.
     */
    public synchronized LabelsSyncManager getLabelsSyncManager() {
        if (labelsSyncManager == null) {
            labelsSyncManager = new LabelsSyncManager();
        }
        return labelsSyncManager;
    }

    /**
     * Ids of the items the face detected tooltip was shown for.
     */
    public Set<Long> getFaceHintDisplayedSet() {
        return faceHintDisplayedSet;
    }
}
