/*
 * Adds nothing to Screen; it only gives the app list restore screen its own type.
 */
package com.gallavio.client.ui;

public interface AppListRestoreScreen extends Screen {
}
