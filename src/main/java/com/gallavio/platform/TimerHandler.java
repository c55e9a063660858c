package com.gallavio.platform;

/**
 * Handles the timers of the platform.
 */
public interface TimerHandler {
}
