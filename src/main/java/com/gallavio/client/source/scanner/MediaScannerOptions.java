package com.gallavio.client.source.scanner;

/**
 * What a media scan does: which integrity checks run first, whether new items are all kept out
 * of the backed up items, how many new items the first scan imports, and whether only the
 * auto-upload buckets are scanned.
 */
public class MediaScannerOptions {

    public boolean excludeAllNewItems = false;

    public boolean checkMetadataIntegrity = false;

    public boolean checkExcludedMetadataIntegrity = false;

    public NumberOfItemToImport numberOfImportsOnFirstScan = NumberOfItemToImport.createInstanceForNoItems();

    public boolean scanAutoUploadBucketsOnly = false;

    @Override
    public String toString() {
        return "excludeAllNewItems=" + excludeAllNewItems
                + " checkMetadataIntegrity=" + checkMetadataIntegrity
                + " checkExcludedMetadataIntegrity=" + checkExcludedMetadataIntegrity
                + " numberOfImportsOnFirstScan=" + numberOfImportsOnFirstScan
                + " scanAutoUploadBucketsOnly=" + scanAutoUploadBucketsOnly;
    }
}
