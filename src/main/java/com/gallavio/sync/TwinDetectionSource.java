package com.gallavio.sync;

public interface TwinDetectionSource {
}
