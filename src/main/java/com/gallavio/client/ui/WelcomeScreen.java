/*
 * Adds nothing to Screen; it only gives the welcome screen its own type.
 */
package com.gallavio.client.ui;

public interface WelcomeScreen extends Screen {
}
