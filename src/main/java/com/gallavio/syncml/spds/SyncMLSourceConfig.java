package com.gallavio.syncml.spds;

public class SyncMLSourceConfig extends com.gallavio.sync.SourceConfig {
}
