package com.gallavio.sync.client;

public class StorageLimitException extends com.gallavio.sync.SyncException {
}
