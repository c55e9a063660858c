/*
 * Lets a controller write its state into a map and read it back.
 */
package com.gallavio.client.controller;

import java.util.Map;

public interface ControllerSavedState {

    void saveState(Map<String, Object> state);

    void restoreState(Map<String, Object> state);
}
