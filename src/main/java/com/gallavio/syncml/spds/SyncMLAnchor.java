package com.gallavio.syncml.spds;

public class SyncMLAnchor implements com.gallavio.sync.SyncAnchor {
}
