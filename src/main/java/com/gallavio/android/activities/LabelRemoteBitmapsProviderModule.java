/*
 * Dagger module whose only binding is a LabelRemoteBitmapsProvider built around the
 * ILabelSapiManager that the graph supplies.
 */
package com.gallavio.android.activities;

import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.Module;
import dagger.Provides;

@Module
public class LabelRemoteBitmapsProviderModule {

    /**
     * Not scoped, so every injection gets a new provider.
     */
    @Provides
    public LabelRemoteBitmapsProvider provideLabelRemoteBitmapsProvider(ILabelSapiManager labelSapiManager) {
        return new LabelRemoteBitmapsProvider(labelSapiManager);
    }
}
