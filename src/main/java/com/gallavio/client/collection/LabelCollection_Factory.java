/*
 * Dagger factory for the @Inject constructor of LabelCollection. Each get() takes an
 * ILabelSapiManager from its provider and returns a new LabelCollection with no guid set. Callers
 * must still call setLabelGuid before load. create builds the factory.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelCollection_Factory implements Factory<LabelCollection> {
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelCollection_Factory(Provider<ILabelSapiManager> labelSapiManagerProvider) {
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelCollection get() {
    return new LabelCollection(labelSapiManagerProvider.get());
  }

  public static Factory<LabelCollection> create(
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelCollection_Factory(labelSapiManagerProvider);
  }
}
