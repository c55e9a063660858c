package com.gallavio.client.share.common;

/**
 * A share that needs the server was asked while the device is offline.
 */
public class NoNetworkException extends Exception {
}
