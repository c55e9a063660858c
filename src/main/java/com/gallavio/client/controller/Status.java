package com.gallavio.client.controller;

/**
 * State of the promoted plan screen.
 */
public enum Status {
    LOADING,
    NO_CONNECTION,
    ERROR,
    LOADED
}
