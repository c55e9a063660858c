package com.gallavio.client.transfer;

import java.util.concurrent.TimeUnit;

/**
 * Retries the failed transfers after a delay.
 */
public interface TransferRetrierI {

    void retry(int delay, TimeUnit timeUnit);
}
