package com.gallavio.sync;

/**
 * A source whose interrupted sync can be resumed.
 */
public interface ResumableSource {

    boolean readyToResume();

    boolean exists(String key);

    boolean hasChangedSinceLastSync(String key, long lastSyncStartTime);
}
