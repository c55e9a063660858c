/*
 * Asks for a delayed run for the plugin with the given id.
 */
package com.gallavio.client.controller;

public interface ContentValidationSchedulerI {

    void scheduleDelayed(int refreshablePluginId);
}
