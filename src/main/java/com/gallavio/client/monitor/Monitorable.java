package com.gallavio.client.monitor;

/**
 * A view that reports its session to the monitor when it is shown.
 */
public interface Monitorable {

    void reportSessionToMonitor();
}
