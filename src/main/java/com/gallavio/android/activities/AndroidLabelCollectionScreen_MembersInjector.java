/*
 * Sets the labelCollectionFactory field of an AndroidLabelCollectionScreen from a Provider. The
 * instance method rejects a null target with a NullPointerException, while the static helper does
 * the same assignment without that check. Each injection calls Provider.get(), so whether screens
 * share one factory depends on the provider.
 */
package com.gallavio.android.activities;

import com.gallavio.client.collection.LabelCollectionFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AndroidLabelCollectionScreen_MembersInjector implements MembersInjector<AndroidLabelCollectionScreen> {
  private final Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  public AndroidLabelCollectionScreen_MembersInjector(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {
    this.labelCollectionFactoryProvider = labelCollectionFactoryProvider;
  }

  public static MembersInjector<AndroidLabelCollectionScreen> create(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {
    return new AndroidLabelCollectionScreen_MembersInjector(labelCollectionFactoryProvider);
  }

  @Override
  public void injectMembers(AndroidLabelCollectionScreen instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Writing the field directly requires it to be non-private in the screen class.
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
  }

  public static void injectLabelCollectionFactory(AndroidLabelCollectionScreen instance,
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
  }
}
