package com.gallavio.sync;

public class SyncItem {
}
