package com.gallavio.client.ui;

import java.io.File;

/**
 * Receives the folder chosen in the save-to screen.
 */
public interface SaveToResultReceiver {

    void receiveSaveToResult(File outputDirectory, Screen invokingScreen, boolean bwsForced);
}
