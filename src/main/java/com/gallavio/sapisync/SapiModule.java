/*
 * Dagger module that supplies the two SAPI handlers and the label manager. Both handlers are built
 * from the configuration held by the Controller singleton, so that configuration must exist before
 * any injection. None of the provider methods carries a scope annotation, so each injection gets a
 * new instance.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.Provides;

@dagger.Module
public class SapiModule {

    @Provides
    public SapiSyncHandler provideSapiSyncHandler() {
        return new SapiSyncHandler(Controller.getInstance().getConfiguration());
    }

    @Provides
    public SapiHandler provideSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        // The credentials provider is taken from the same configuration that is passed as the
        // first argument.
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    @Provides
    public ILabelSapiManager provideLabelSapiManager(SapiHandler sapiHandler, SapiSyncHandler sapiSyncHandler) {
        return new LabelSapiManager(
                sapiHandler,
                sapiSyncHandler
        );
    }

}
