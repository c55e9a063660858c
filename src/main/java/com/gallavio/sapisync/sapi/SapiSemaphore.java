package com.gallavio.sapisync.sapi;

/**
 * Gate between SAPI authentication requests and regular SAPI requests. Regular requests run
 * together; an authentication request runs alone, after the regular ones in flight have ended, and
 * holds back new ones until it ends.
 */
public class SapiSemaphore {

    private int sapiRunning = 0;
    private boolean authRunning = false;

    public synchronized void acquireSapi() throws InterruptedException {
        while (authRunning) {
            wait();
        }
        sapiRunning++;
    }

    public synchronized void releaseSapi() {
        if (sapiRunning > 0) {
            sapiRunning--;
        }
        notifyAll();
    }

    public synchronized void acquireSapiAuth() throws InterruptedException {
        while (authRunning || sapiRunning > 0) {
            wait();
        }
        authRunning = true;
    }

    public synchronized void releaseSapiAuth() {
        authRunning = false;
        notifyAll();
    }

    /**
     * Waits until no authentication request is running.
     */
    public synchronized void waitSapiAuth() throws InterruptedException {
        while (authRunning) {
            wait();
        }
    }
}
