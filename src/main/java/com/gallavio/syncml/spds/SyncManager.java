package com.gallavio.syncml.spds;

public class SyncManager implements com.gallavio.sync.SyncManagerI {
}
