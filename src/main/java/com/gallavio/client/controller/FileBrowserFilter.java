package com.gallavio.client.controller;

import java.io.File;

public interface FileBrowserFilter {

    /**
     * @return true if the file is shown
     */
    boolean filterFile(File file);
}
