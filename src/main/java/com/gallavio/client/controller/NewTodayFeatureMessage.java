package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the feature hint of the day changes.
 */
public class NewTodayFeatureMessage extends BusMessage {
}
