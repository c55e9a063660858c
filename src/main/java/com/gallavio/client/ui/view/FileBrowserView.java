package com.gallavio.client.ui.view;

public interface FileBrowserView {

    void setPath(String path);

    void setEmptyViewText(String text);
}
