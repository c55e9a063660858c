package com.gallavio.sync;

/**
 * Runs the sync of a source with the server.
 */
public interface SyncManagerI {

    /**
     * Syncs the source in the given mode (200 two-way, 201 slow, 202 one-way from client,
     * 203 refresh from client, 204 one-way from server, 205 refresh from server).
     */
    void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException;

    void cancel();
}
