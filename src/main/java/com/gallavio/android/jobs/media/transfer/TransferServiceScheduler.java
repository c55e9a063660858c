package com.gallavio.android.jobs.media.transfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.gallavio.client.transfer.TransferServiceSchedulerI;

/**
 * Starts a {@link TransferService} as a foreground service.
 */
public class TransferServiceScheduler implements TransferServiceSchedulerI {

    private final Context context;
    private final Class<? extends TransferService> serviceClass;

    public static TransferServiceSchedulerI from(Context context, Class<? extends TransferService> serviceClass) {
        return new TransferServiceScheduler(context.getApplicationContext(), serviceClass);
    }

    private TransferServiceScheduler(Context context, Class<? extends TransferService> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    @Override
    public void start() {
        // The service calls startForeground in onCreate, as a service started this way must.
        ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
    }
}
