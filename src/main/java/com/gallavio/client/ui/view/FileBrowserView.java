/*
 * Folder browser view: set its shown path and empty text, read its current folder.
 */
package com.gallavio.client.ui.view;

import java.io.File;

public interface FileBrowserView {

    void setPath(String path);

    void setEmptyViewText(String text);

    File getCurrentFolder();
}
