/*
 * Platform-neutral click callback with no arguments, as used by FolderView.
 */
package com.gallavio.client.ui.view;

public interface OnClickListener {

    void onClick();
}
