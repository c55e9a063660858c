package com.gallavio.platform;

import android.arch.lifecycle.Lifecycle;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Groups disposables by the lifecycle state in which they were added, so that each group can be
 * disposed when its state is left.
 */
public class LifecycleDisposables {

    private final Map<Lifecycle.State, CompositeDisposable> groups =
            new HashMap<Lifecycle.State, CompositeDisposable>();

    public synchronized CompositeDisposable get(Lifecycle.State state) {
        CompositeDisposable group = groups.get(state);
        if (group == null) {
            group = new CompositeDisposable();
            groups.put(state, group);
        }
        return group;
    }

    /**
     * Disposes the disposables of the group of state; the group stays usable.
     */
    public synchronized void dispose(Lifecycle.State state) {
        CompositeDisposable group = groups.get(state);
        if (group != null) {
            group.clear();
        }
    }

    public synchronized void disposeAll() {
        for (CompositeDisposable group : groups.values()) {
            group.dispose();
        }
        groups.clear();
    }
}
