package com.gallavio.syncml.protocol;

public class CTInfo {
}
