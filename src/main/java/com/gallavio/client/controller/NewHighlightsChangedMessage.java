package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the set of new highlights changes.
 */
public class NewHighlightsChangedMessage extends BusMessage {
}
