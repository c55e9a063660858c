/*
 * Single-method contract for scheduling automatic imports; callers pass a disableTimer flag.
 */
package com.gallavio.client.controller;

public interface AutoImportSchedulerI {
    void schedule(boolean disableTimer);
}
