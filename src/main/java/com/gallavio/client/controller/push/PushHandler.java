package com.gallavio.client.controller.push;

/**
 * Handles one push message from the server.
 */
public interface PushHandler extends Runnable {
}
