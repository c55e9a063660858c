package com.gallavio.sync.client;

public class TrackerException extends Exception {
}
