/*
 * Creates new folder views for the platform-neutral code.
 */
package com.gallavio.client.ui.view;

public interface FolderViewFactory {

    FolderView createFolderView();
}
