package com.gallavio.sync.client;

public class PercentageStorageLimit extends StorageLimit {
}
