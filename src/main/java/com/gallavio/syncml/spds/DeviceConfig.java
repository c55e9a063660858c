package com.gallavio.syncml.spds;

public class DeviceConfig {
}
