/*
 * Keeps a set of NotificationTriggerFactory.Type values in the Controller store under a
 * per-instance key. Each change reads the whole set and writes it back. The protected constructor
 * lets a subclass use its own key. Every method is synchronized on the instance, so a
 * read-modify-write of the set is never interleaved with another call on the same instance.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.util.Log;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * The feature hints the user has swiped away, kept in the store so they stay hidden until the
 * discard is undone or the repository is cleared (on logout).
 */
public class DiscardedFeatureRepository {

    private static final String TAG_LOG = DiscardedFeatureRepository.class.getSimpleName();
    private static final String STORE_KEY = DiscardedFeatureRepository.class.getSimpleName() + "STORE_KEY";
    /**
     * Carries the element type of the set, which a plain class literal loses, so the set can be
     * read back from the store.
     */
    private static final Type SET_TYPE = new TypeToken<HashSet<NotificationTriggerFactory.Type>>() {
    }.getType();

    private static DiscardedFeatureRepository instance;

    private final String storeKey;

    protected DiscardedFeatureRepository(String storeKey) {
        this.storeKey = storeKey;
    }

    public static synchronized DiscardedFeatureRepository getInstance() {
        if (instance == null) {
            instance = new DiscardedFeatureRepository(STORE_KEY);
        }
        return instance;
    }

    public synchronized Set<NotificationTriggerFactory.Type> getDiscardedFeatures() {
        // Returns a new empty set when nothing is stored under the key yet.
        return Controller.getInstance().getStore().get(storeKey, SET_TYPE,
                new HashSet<NotificationTriggerFactory.Type>());
    }

    public synchronized boolean isFeatureDiscarded(NotificationTriggerFactory.Type type) {
        return getDiscardedFeatures().contains(type);
    }

    public synchronized void discardFeature(NotificationTriggerFactory.Type type) {
        Set<NotificationTriggerFactory.Type> discarded = getDiscardedFeatures();
        // Writes to the store only when the type was not already in the set, so repeated discards
        // of one type change nothing.
        if (discarded.add(type)) {
            Log.debug(TAG_LOG, () -> "Discarding feature " + type);
            Controller.getInstance().getStore().put(storeKey, discarded);
        }
    }

    public synchronized void undoDiscard(NotificationTriggerFactory.Type type) {
        Set<NotificationTriggerFactory.Type> discarded = getDiscardedFeatures();
        // Writes back only when the type was present, so undoing a discard that never happened
        // leaves the store untouched.
        if (discarded.remove(type)) {
            Log.debug(TAG_LOG, () -> "Undoing discard of feature " + type);
            Controller.getInstance().getStore().put(storeKey, discarded);
        }
    }

    public synchronized void clear() {
        // Stores an empty set rather than removing the key; later reads then report no discarded
        // features.
        Controller.getInstance().getStore().put(storeKey, new HashSet<NotificationTriggerFactory.Type>());
    }
}
