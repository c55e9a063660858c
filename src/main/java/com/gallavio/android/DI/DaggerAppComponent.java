/*
 * Builds the app's object graph from three module instances and uses it to fill the injectable
 * fields of the label and album collection screens. Callers get an instance from builder() or
 * create() and then call inject on a screen. The Builder supplies a default instance for any
 * module left unset, and the constructor's initialize step wires the providers in dependency
 * order. The SAPI handler and SAPI sync handler feed the label SAPI manager, and that manager
 * feeds both the label collection and the remote bitmaps provider.
 */
package com.gallavio.android.DI;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidAlbumCollectionScreen_MembersInjector;
import com.gallavio.android.activities.AndroidLabelCollectionScreen;
import com.gallavio.android.activities.AndroidLabelCollectionScreen_MembersInjector;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.client.collection.CollectionModule_ProvideLabelCollectionFactory;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.collection.LabelCollectionFactory_Factory;
import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.sapisync.SapiModule;
import com.gallavio.sapisync.SapiModule_ProvideLabelSapiManagerFactory;
import com.gallavio.sapisync.SapiModule_ProvideSapiHandlerFactory;
import com.gallavio.sapisync.SapiModule_ProvideSapiSyncHandlerFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<SapiSyncHandler> provideSapiSyncHandlerProvider;

  private Provider<SapiHandler> provideSapiHandlerProvider;

  private Provider<ILabelSapiManager> provideLabelSapiManagerProvider;

  private Provider<LabelCollection> provideLabelCollectionProvider;

  private Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  private MembersInjector<AndroidLabelCollectionScreen>
      androidLabelCollectionScreenMembersInjector;

  private Provider<LabelRemoteBitmapsProvider> provideLabelRemoteBitmapsProvider;

  private MembersInjector<AndroidAlbumCollectionScreen>
      androidAlbumCollectionScreenMembersInjector;

  /**
   * Only Builder.build reaches this constructor, so every module field of the builder is already
   * non-null here.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build() with no modules set, so all three modules are default-constructed.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  /**
   * The order of these assignments matters because each factory receives providers assigned
   * earlier in this method. Moving a line above one of its inputs would hand that factory a null
   * provider.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideSapiHandlerProvider =
        SapiModule_ProvideSapiHandlerFactory.create(builder.sapiModule);
    this.provideSapiSyncHandlerProvider =
        SapiModule_ProvideSapiSyncHandlerFactory.create(builder.sapiModule);
    // The label SAPI manager depends on both handler providers, so those two must be assigned
    // first.
    this.provideLabelSapiManagerProvider =
        SapiModule_ProvideLabelSapiManagerFactory.create(
            builder.sapiModule, provideSapiHandlerProvider, provideSapiSyncHandlerProvider);
    this.provideLabelCollectionProvider =
        CollectionModule_ProvideLabelCollectionFactory.create(
            builder.collectionModule, provideLabelSapiManagerProvider);
    this.labelCollectionFactoryProvider =
        LabelCollectionFactory_Factory.create(provideLabelCollectionProvider);
    this.androidLabelCollectionScreenMembersInjector =
        AndroidLabelCollectionScreen_MembersInjector.create(labelCollectionFactoryProvider);
    // The bitmaps provider uses the same label SAPI manager provider as the label collection, so
    // the two share that dependency.
    this.provideLabelRemoteBitmapsProvider =
        LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory.create(
            builder.labelRemoteBitmapsProviderModule, provideLabelSapiManagerProvider);
    // The album screen needs both the collection factory and the bitmaps provider, while the label
    // screen needs only the collection factory.
    this.androidAlbumCollectionScreenMembersInjector =
        AndroidAlbumCollectionScreen_MembersInjector.create(
            labelCollectionFactoryProvider, provideLabelRemoteBitmapsProvider);
  }

  @Override
  public void inject(AndroidLabelCollectionScreen screen) {
    // Delegates to the member injector built in initialize, which fills the screen's injectable
    // fields from the providers.
    androidLabelCollectionScreenMembersInjector.injectMembers(screen);
  }

  @Override
  public void inject(AndroidAlbumCollectionScreen screen) {
    androidAlbumCollectionScreenMembersInjector.injectMembers(screen);
  }

  public static final class Builder {
    private CollectionModule collectionModule;

    private SapiModule sapiModule;

    private LabelRemoteBitmapsProviderModule labelRemoteBitmapsProviderModule;

    private Builder() {}

    /**
     * Any module not passed in is replaced with a default-constructed one, so initialize never
     * sees a null module.
     */
    public AppComponent build() {
      if (sapiModule == null) {
        this.sapiModule = new SapiModule();
      }
      if (collectionModule == null) {
        this.collectionModule = new CollectionModule();
      }
      if (labelRemoteBitmapsProviderModule == null) {
        this.labelRemoteBitmapsProviderModule = new LabelRemoteBitmapsProviderModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder collectionModule(CollectionModule collectionModule) {
      // checkNotNull throws at the time the setter is called, so passing null fails here rather
      // than falling back to a default at build time.
      this.collectionModule = Preconditions.checkNotNull(collectionModule);
      return this;
    }

    public Builder sapiModule(SapiModule sapiModule) {
      this.sapiModule = Preconditions.checkNotNull(sapiModule);
      return this;
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder joinLabelModule(JoinLabelModule joinLabelModule) {
      // The argument is checked for null and then dropped, so setting this module has no effect on
      // the component.
      Preconditions.checkNotNull(joinLabelModule);
      return this;
    }

    public Builder labelRemoteBitmapsProviderModule(
        LabelRemoteBitmapsProviderModule labelRemoteBitmapsProviderModule) {
      this.labelRemoteBitmapsProviderModule =
          Preconditions.checkNotNull(labelRemoteBitmapsProviderModule);
      return this;
    }
  }
}
