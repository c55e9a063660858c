package com.gallavio.client.controller;

/**
 * Generic montage player class. Support video and images montages
 */
public interface MontagePlayer {

    /**
     * shows or hide the montage feature trigger
     * @param show
     */
    void showMontageFeature(boolean show);

    /**
     * shows or hide an hint that a montage is available
     * @param show
     */
    void showMontageHint(boolean show);

    /**
     * Play the montage with all the ui necessary
     */
    void playMontage();
}
