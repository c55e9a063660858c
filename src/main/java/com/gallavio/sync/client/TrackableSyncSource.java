package com.gallavio.sync.client;

public class TrackableSyncSource extends BaseSyncSource {
}
