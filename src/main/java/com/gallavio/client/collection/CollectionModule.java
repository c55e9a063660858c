/*
 * Dagger module that provides a LabelCollection built around the injected ILabelSapiManager.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.Module;
import dagger.Provides;

@Module
public class CollectionModule {

    @Provides
    public LabelCollection provideLabelCollection(ILabelSapiManager labelSapiManager) {
        return new LabelCollection(labelSapiManager);
    }
}
