package com.gallavio.client.source.family;

/**
 * A view showing the family hub content. It reports its own session to the monitor.
 */
public interface FamilyView {

    FamilyPlugin getFamilyPlugin();

    void reportSessionToMonitor();
}
