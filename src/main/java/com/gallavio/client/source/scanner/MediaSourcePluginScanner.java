package com.gallavio.client.source.scanner;

/**
 * Scans the device for the items of a media source.
 */
public interface MediaSourcePluginScanner {

    /**
     * Starts a scan in the background; its progress is posted as ScanMessage on the bus.
     *
     * @return false if a scan is already running
     */
    boolean scan(MediaScannerOptions options);
}
