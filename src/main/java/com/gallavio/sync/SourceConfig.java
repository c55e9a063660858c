package com.gallavio.sync;

public class SourceConfig {
}
