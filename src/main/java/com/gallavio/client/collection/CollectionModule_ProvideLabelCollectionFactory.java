/*
 * Dagger factory for CollectionModule.provideLabelCollection. Each get() takes an
 * ILabelSapiManager from its provider and calls the module method with it. Because that method is
 * not marked @Nullable, a null result fails with the given message instead of reaching consumers.
 * The static create method builds the factory.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CollectionModule_ProvideLabelCollectionFactory implements Factory<LabelCollection> {
  private final CollectionModule module;

  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public CollectionModule_ProvideLabelCollectionFactory(
      CollectionModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    this.module = module;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelCollection get() {
    return Preconditions.checkNotNull(
        module.provideLabelCollection(labelSapiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LabelCollection> create(
      CollectionModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new CollectionModule_ProvideLabelCollectionFactory(module, labelSapiManagerProvider);
  }
}
