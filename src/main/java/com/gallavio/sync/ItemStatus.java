package com.gallavio.sync;

public class ItemStatus {
}
