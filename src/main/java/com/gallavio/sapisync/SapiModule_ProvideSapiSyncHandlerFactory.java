/*
 * Dagger factory whose get() delegates to provideSapiSyncHandler on the held module and rejects a
 * null result with NullPointerException. create simply wraps the constructor.
 */
package com.gallavio.sapisync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SapiModule_ProvideSapiSyncHandlerFactory 
    implements Factory<SapiSyncHandler> {
  private final SapiModule module;

  public SapiModule_ProvideSapiSyncHandlerFactory(SapiModule module) {
    this.module = module;
  }

  @Override
  public SapiSyncHandler get() {
    return Preconditions.checkNotNull(
        module.provideSapiSyncHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SapiSyncHandler> create(SapiModule module) {
    return new SapiModule_ProvideSapiSyncHandlerFactory(module);
  }
}
