/*
 * Dagger factory behind LabelRemoteBitmapsProviderModule. Each get first resolves the
 * ILabelSapiManager from its provider and then hands it to the module method, so the manager is
 * looked up again every time.
 */
package com.gallavio.android.activities;

import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory that calls LabelRemoteBitmapsProviderModule.provideLabelRemoteBitmapsProvider on every get.
 */
public final class LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory
    implements Factory<LabelRemoteBitmapsProvider> {
  private final LabelRemoteBitmapsProviderModule module;

  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory(
      LabelRemoteBitmapsProviderModule module,
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    this.module = module;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelRemoteBitmapsProvider get() {
    // A null from the module method fails here with the message below, so it never reaches an
    // injection site.
    return Preconditions.checkNotNull(
        module.provideLabelRemoteBitmapsProvider(labelSapiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point for the component. It only wraps the arguments, and nothing is resolved
   * until get.
   */
  public static Factory<LabelRemoteBitmapsProvider> create(
      LabelRemoteBitmapsProviderModule module,
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory(
        module, labelSapiManagerProvider);
  }
}
