package com.gallavio.client.configuration;

/**
 * Gives the bandwidth saver setting (0 off, 1 on, 2 ask).
 */
public interface BandwidthSaverStatus {

    int getBandwidthSaverStatus();
}
