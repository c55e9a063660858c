package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the picture of the day must be shown again.
 */
public class PicOfTheDayUpdateUIMessage extends BusMessage {
}
