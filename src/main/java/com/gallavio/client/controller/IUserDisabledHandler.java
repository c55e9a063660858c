/*
 * Callback for reacting to a disabled user; the reaction is up to implementers.
 */
package com.gallavio.client.controller;

public interface IUserDisabledHandler {

    void handleUserDisabled();
}
