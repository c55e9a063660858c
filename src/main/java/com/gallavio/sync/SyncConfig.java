package com.gallavio.sync;

public class SyncConfig {
}
