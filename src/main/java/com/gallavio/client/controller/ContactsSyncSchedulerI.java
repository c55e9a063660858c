package com.gallavio.client.controller;

/**
 * Contract for scheduling contacts backup. trySchedule reports whether a backup was actually
 * scheduled.
 */
public interface ContactsSyncSchedulerI {
    /**
     * Try to schedule the backup of contacts.
     *
     * @param isUploadOnlyOnWifiActive : it is true in case of wi-fi settings is true or the network state is wifi
     * @return a boolean that is true if contacts backup is scheduled or false otherwise
     */
    boolean trySchedule(boolean isUploadOnlyOnWifiActive);

    void disable();
}
