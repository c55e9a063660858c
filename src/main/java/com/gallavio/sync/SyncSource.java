package com.gallavio.sync;

public interface SyncSource {
}
