/*
 * Platform-neutral long click callback with no arguments.
 */
package com.gallavio.client.ui.view;

public interface OnLongClickListener {

    void onLongClick();
}
