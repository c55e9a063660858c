/*
 * Builds the Android source plugin for a numeric source id. Each known id from
 * RefreshablePluginManager maps to one concrete plugin class, and the factory hands that plugin
 * the application context it was constructed with. Unknown ids are logged and yield null.
 */
package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.gallery.GallerySourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.pim.contact.ContactSourcePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;
import com.gallavio.util.Log;

/**
 * A factory of the Android platform source plugin classes.
 */
public class AndroidSourcePluginFactory implements SourcePluginFactory {
    
    private static final String TAG_LOG = "AndroidSourcePluginFactory";

    // Handle to the application context (some plugins needs the context)
    private Context appContext;
    
    public AndroidSourcePluginFactory(Context appContext){
        this.appContext = appContext;
    }

    /**
     * The context has to be attached here because AndroidSourcePlugin.init throws
     * IllegalStateException when no context was set. For an unknown id, sp stays null, the
     * instanceof test is false, and null is returned.
     */
    @Override
    public SourcePlugin createSourcePlugin(int sourceId) {
        AndroidSourcePlugin sp = null;
        switch(sourceId) {
        case RefreshablePluginManager.CONTACTS_ID:
            sp = new ContactSourcePlugin();
            break;
        case RefreshablePluginManager.MUSIC_ID:
            sp = new MusicSourcePlugin();
            break;
        case RefreshablePluginManager.GALLERY_ID:
            sp = new GallerySourcePlugin();
            break;
        case RefreshablePluginManager.FILES_ID:
            sp = new FileSourcePlugin();
            break;
        default:
            Log.error(TAG_LOG, "Cannot find plugin for source: " + sourceId);
        }
        if(sp instanceof AndroidSourcePlugin){
            sp.setAppContext(appContext);
        }
        return sp;
    }

}
