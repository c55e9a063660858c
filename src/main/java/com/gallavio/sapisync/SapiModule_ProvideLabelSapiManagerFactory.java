/*
 * Dagger factory for the label manager that holds the module and providers for both handlers. Each
 * get() asks each provider for a handler and passes both to provideLabelSapiManager. A null result
 * is rejected with a NullPointerException carrying the message shown.
 */
package com.gallavio.sapisync;

import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SapiModule_ProvideLabelSapiManagerFactory
    implements Factory<ILabelSapiManager> {
  private final SapiModule module;

  private final Provider<SapiHandler> sapiHandlerProvider;

  private final Provider<SapiSyncHandler> sapiSyncHandlerProvider;

  public SapiModule_ProvideLabelSapiManagerFactory(
      SapiModule module,
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    this.module = module;
    this.sapiHandlerProvider = sapiHandlerProvider;
    this.sapiSyncHandlerProvider = sapiSyncHandlerProvider;
  }

  @Override
  public ILabelSapiManager get() {
    // The providers are queried on every call, so whether the handlers are shared across managers
    // depends on how those providers are bound.
    return Preconditions.checkNotNull(
        module.provideLabelSapiManager(sapiHandlerProvider.get(), sapiSyncHandlerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static helper equivalent to calling the constructor with the same three arguments.
   */
  public static Factory<ILabelSapiManager> create(
      SapiModule module,
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    return new SapiModule_ProvideLabelSapiManagerFactory(module, sapiHandlerProvider, sapiSyncHandlerProvider);
  }
}
