package com.gallavio.client.network;

/**
 * Whether transfers may run while roaming: OFF when the roaming saver status is 2 (connections
 * forbidden in roaming), ON otherwise.
 */
public enum RoamingConstraint {
    ON,
    OFF;

    public static RoamingConstraint fromRoamingSaverStatus(int status) {
        return status == 2 ? OFF : ON;
    }
}
