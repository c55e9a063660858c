package com.gallavio.client.controller;

import java.io.File;

public interface FileBrowserFilter {

    /**
     * @return the entry to show for the file (the file itself or a replacement), null to drop it
     */
    File filterFile(File file);
}
