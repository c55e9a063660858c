/*
 * Receives percentage progress updates and a finish notification.
 */
package com.gallavio.sapi;

public interface IProgressCallback {

    void onProgress(int percentage);

    void onFinish();
}
