package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The point a source reached in its last sync. It is stored with the source config.
 */
public interface SyncAnchor {

    /**
     * Forgets the last sync, so the next one is a full sync.
     */
    void reset();

    void serialize(DataOutputStream out) throws IOException;

    void deserialize(DataInputStream in) throws IOException;
}
