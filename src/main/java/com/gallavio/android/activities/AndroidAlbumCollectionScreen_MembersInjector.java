/*
 * Injects an AndroidAlbumCollectionScreen's dependencies from two providers: the label collection
 * factory and the label bitmap provider. injectMembers takes a value from each provider at the
 * time it is called and writes it into the screen's fields.
 */
package com.gallavio.android.activities;

import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.ui.LabelRemoteBitmapsProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AndroidAlbumCollectionScreen_MembersInjector implements MembersInjector<AndroidAlbumCollectionScreen> {
  private final Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  private final Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider;

  public AndroidAlbumCollectionScreen_MembersInjector(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    this.labelCollectionFactoryProvider = labelCollectionFactoryProvider;
    this.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider;
  }

  public static MembersInjector<AndroidAlbumCollectionScreen> create(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    return new AndroidAlbumCollectionScreen_MembersInjector(
        labelCollectionFactoryProvider, labelRemoteBitmapsProvider);
  }

  @Override
  public void injectMembers(AndroidAlbumCollectionScreen instance) {
    // A null target is rejected before any field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
    instance.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider.get();
  }

  /**
   * Sets only the bitmap provider field and leaves labelCollectionFactory unchanged.
   */
  public static void injectLabelRemoteBitmapsProvider(
      AndroidAlbumCollectionScreen instance,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    instance.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider.get();
  }
}
