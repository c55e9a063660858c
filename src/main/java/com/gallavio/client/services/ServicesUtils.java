package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Helpers over the cached external services for the "My connections" reminders.
 */
public class ServicesUtils {

    private ServicesUtils() {
    }

    /**
     * The cloud services are the services the media can be imported from: those whose name is
     * an origin of one of the working sources. They keep the order of the local cache.
     */
    public static List<Service> getCloudServices(Controller controller) {
        List<Service> cloudServices = new ArrayList<Service>();
        ExternalServices externalServices = controller.getExternalServices();
        if (externalServices == null) {
            return cloudServices;
        }
        Set<String> origins = new HashSet<String>();
        Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getWorkingSources();
        while (sources.hasMoreElements()) {
            Vector<String> sourceOrigins = sources.nextElement().getSupportedOrigins();
            if (sourceOrigins != null) {
                origins.addAll(sourceOrigins);
            }
        }
        for (Service service : externalServices.getAllServices()) {
            if (origins.contains(service.getServiceName())) {
                cloudServices.add(service);
            }
        }
        return cloudServices;
    }

    /**
     * True for a service whose import is enabled for some media type but whose connection is
     * broken on the server (for example an expired authorization).
     */
    public static boolean getServiceHasConnectionErrorAndImportEnabled(Service service) {
        return service.getHasConnectionError()
                && service.getImportedSources() != null
                && !service.getImportedSources().isEmpty();
    }

    /**
     * True when the import is enabled for at least one cloud service.
     */
    public static boolean checkServiceWithImportedSource(Controller controller) {
        for (Service service : getCloudServices(controller)) {
            if (service.getImportedSources() != null && !service.getImportedSources().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
