package com.gallavio.client.engine;

/**
 * The actions a client-action link can ask the app for.
 */
public enum ClientAction {
    UNSUPPORTED,
    FAMILY_INVITE,
    JOIN_LABEL,
    GOTO_SCREEN
}
