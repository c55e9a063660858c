/*
 * Adds nothing to Screen; it only gives the montage screen its own type.
 */
package com.gallavio.client.ui;

public interface MontageScreen extends Screen {
}
