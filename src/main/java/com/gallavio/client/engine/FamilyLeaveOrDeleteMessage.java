package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the user left or deleted the family.
 */
public class FamilyLeaveOrDeleteMessage extends BusMessage {
}
