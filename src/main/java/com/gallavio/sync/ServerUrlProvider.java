package com.gallavio.sync;

public interface ServerUrlProvider {
}
