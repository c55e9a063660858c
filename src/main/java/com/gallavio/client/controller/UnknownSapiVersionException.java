package com.gallavio.client.controller;

/**
 * The server api version is not known yet.
 */
public class UnknownSapiVersionException extends Exception {

    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
