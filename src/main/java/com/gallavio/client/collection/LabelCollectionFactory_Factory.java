/*
 * Dagger factory for LabelCollectionFactory. Each get() builds a new LabelCollectionFactory around
 * the same LabelCollection provider. The provider is passed on without being resolved, so
 * collections are created only when createNew runs. create builds the factory.
 */
package com.gallavio.client.collection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelCollectionFactory_Factory implements Factory<LabelCollectionFactory> {
  private final Provider<LabelCollection> labelCollectionProvider;

  public LabelCollectionFactory_Factory(Provider<LabelCollection> labelCollectionProvider) {
    this.labelCollectionProvider = labelCollectionProvider;
  }

  @Override
  public LabelCollectionFactory get() {
    return new LabelCollectionFactory(labelCollectionProvider);
  }

  public static Factory<LabelCollectionFactory> create(
      Provider<LabelCollection> labelCollectionProvider) {
    return new LabelCollectionFactory_Factory(labelCollectionProvider);
  }
}
