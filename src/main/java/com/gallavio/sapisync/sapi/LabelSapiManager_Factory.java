/*
 * Creates LabelSapiManager instances for dependency injection from two providers. Each get() call
 * reads both providers again and builds a new manager.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.sapisync.SapiSyncHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelSapiManager_Factory implements Factory<LabelSapiManager> {
  private final Provider<SapiHandler> sapiHandlerProvider;

  private final Provider<SapiSyncHandler> sapiSyncHandlerProvider;

  public LabelSapiManager_Factory(
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    this.sapiHandlerProvider = sapiHandlerProvider;
    this.sapiSyncHandlerProvider = sapiSyncHandlerProvider;
  }

  @Override
  public LabelSapiManager get() {
    // Whether the handlers are shared between managers depends on the providers, since a new
    // manager is made on every call.
    return new LabelSapiManager(sapiHandlerProvider.get(), sapiSyncHandlerProvider.get());
  }

  public static Factory<LabelSapiManager> create(
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    return new LabelSapiManager_Factory(sapiHandlerProvider, sapiSyncHandlerProvider);
  }
}
