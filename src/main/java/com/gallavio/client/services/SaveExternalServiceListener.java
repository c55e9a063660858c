package com.gallavio.client.services;

/**
 * Notified by {@link ExternalServices} each time a service is written to the local table.
 */
public interface SaveExternalServiceListener {

    /**
     * @param service the service just saved
     * @param oldService the service as it was stored before, or null when it was new
     */
    public void serviceSaved(Service service, Service oldService);
}
