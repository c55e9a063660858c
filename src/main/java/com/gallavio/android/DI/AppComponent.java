/*
 * Dagger component that fills the injected fields of the label and album collection screens from
 * the four listed modules. Each screen must call its matching inject method itself, since Android
 * creates activities, not Dagger.
 */
package com.gallavio.android.DI;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidLabelCollectionScreen;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.sapisync.SapiModule;

import dagger.Component;

@Component(modules = {
        CollectionModule.class,
        SapiModule.class,
        JoinLabelModule.class,
        LabelRemoteBitmapsProviderModule.class
})
public interface AppComponent {

    void inject(AndroidLabelCollectionScreen screen);

    void inject(AndroidAlbumCollectionScreen screen);
}
