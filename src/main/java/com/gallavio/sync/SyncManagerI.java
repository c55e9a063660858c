package com.gallavio.sync;

public interface SyncManagerI {
}
