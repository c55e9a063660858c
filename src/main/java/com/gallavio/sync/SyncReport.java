package com.gallavio.sync;

public interface SyncReport {
}
