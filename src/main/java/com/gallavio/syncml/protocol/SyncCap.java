package com.gallavio.syncml.protocol;

public class SyncCap {
}
