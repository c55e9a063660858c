package com.gallavio.sync;

public interface ResumableSource {
}
