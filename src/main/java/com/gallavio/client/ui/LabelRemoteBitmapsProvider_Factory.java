/*
 * Supplies LabelRemoteBitmapsProvider instances through the Dagger Factory interface. Each get
 * builds a new instance with a manager taken from the injected provider at that moment.
 */
package com.gallavio.client.ui;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelRemoteBitmapsProvider_Factory implements Factory<LabelRemoteBitmapsProvider> {
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelRemoteBitmapsProvider_Factory(Provider<ILabelSapiManager> labelSapiManagerProvider) {
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelRemoteBitmapsProvider get() {
    return new LabelRemoteBitmapsProvider(labelSapiManagerProvider.get());
  }

  /**
   * Static entry point that wraps the given provider in a new factory.
   */
  public static Factory<LabelRemoteBitmapsProvider> create(Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelRemoteBitmapsProvider_Factory(labelSapiManagerProvider);
  }
}
