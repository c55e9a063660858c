package com.gallavio.client.share.intent.impl;

/**
 * An item to share could not be made available as a local file.
 */
public class LocalContentNotReadyException extends Exception {
}
