package com.gallavio.sync.client;

public abstract class BaseSyncSource implements com.gallavio.sync.SyncSource {
}
