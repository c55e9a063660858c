/*
 * Dagger factory whose get() delegates to provideSapiHandler on the held module and throws
 * NullPointerException if the module returns null. create is a static wrapper around the
 * constructor.
 */
package com.gallavio.sapisync;

import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SapiModule_ProvideSapiHandlerFactory implements Factory<SapiHandler> {
  private final SapiModule module;

  public SapiModule_ProvideSapiHandlerFactory(SapiModule module) {
    this.module = module;
  }

  @Override
  public SapiHandler get() {
    return Preconditions.checkNotNull(
        module.provideSapiHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SapiHandler> create(SapiModule module) {
    return new SapiModule_ProvideSapiHandlerFactory(module);
  }
}
