/*
 * The two states published through ContactsSyncMonitor.
 */
package com.gallavio.android.jobs.contacts;

public enum ContactsSyncStatus {
    Idle,
    Running
}
