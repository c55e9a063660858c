/*
 * Fetches remote media changes through the generic media retriever, configured with the media
 * source name and a fixed list of metadata fields. The field list is built once and shared by all
 * instances. After the superclass returns a change set, each external service it names is looked
 * up, saved through ExternalServices and reported to ServicesImportMonitor with this retriever's
 * media types. The change info is then returned as is.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String TAG_LOG    = "MediaRemoteItemsRetriever";

    private static final String MEDIA_SOURCE = "media";

    /**
     * Shared cache of requested field names, filled by the first getFields call and reused by
     * every later instance.
     */
    private static JSONArray mediaMetadataFields = null;

    private final Vector<String> mediaTypes;

    private final ExternalServices externalServices;
    private final ServicesImportMonitor servicesImportMonitor;

    //------------------------------------------------------------- Constructor
    public MediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
            Vector<String> mediaTypes,
            Vector<String> locations,
            List<String> remoteIds,
            String remoteUrl,
            ExternalServices externalServices,
            ServicesImportMonitor servicesImportMonitor) {

        // The same mediaTypes vector is given for both type arguments of the superclass and is
        // also kept here for reporting service changes.
        super(sapiSyncHandler,
              MEDIA_SOURCE,
              remoteUrl,
              mediaTypes,
              mediaTypes,
              getFields(),
              locations,
              remoteIds);
        this.mediaTypes = mediaTypes;
        this.externalServices = externalServices;
        this.servicesImportMonitor = servicesImportMonitor;
        // Set on every instance; getRemoteChanges below reads the external services list from the
        // change set.
        setIncludeExternalServiceChanges(true);
    }

    private static JSONArray getFields() {
        if (mediaMetadataFields == null) {
            mediaMetadataFields = createFields();
            return mediaMetadataFields;
        } else {
            return mediaMetadataFields;
        }
    }

    private static JSONArray createFields() {
        JSONArray mediaMetadataFields = new JSONArray();

        mediaMetadataFields.put("name");
        mediaMetadataFields.put("url");
        mediaMetadataFields.put("creationdate");
        mediaMetadataFields.put("modificationdate");
        mediaMetadataFields.put("size");
        mediaMetadataFields.put("exif");
        mediaMetadataFields.put("playbackurl");
        mediaMetadataFields.put("etag");
        mediaMetadataFields.put("thumbnails");
        mediaMetadataFields.put("folderid");
        mediaMetadataFields.put("videometadata");
        mediaMetadataFields.put("audiometadata");
        mediaMetadataFields.put("transcodingstatus");
        mediaMetadataFields.put("shared");
        mediaMetadataFields.put("exported");
        mediaMetadataFields.put("origin");
        mediaMetadataFields.put("favorite");
        
        // Because the array is cached, whether uploaded is requested depends on the server
        // capability seen at the first getFields call.
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            mediaMetadataFields.put("uploaded");
        }

        return mediaMetadataFields;
    }

    /**
     * Returns the superclass result unchanged, including null or a result with no change set; the
     * only additions are the saves and notifications for external services.
     */
    @Override
    public SapiRemoteItemsRetriever.RemoteChangesInfo getRemoteChanges(long since) throws SapiException {
        SapiRemoteItemsRetriever.RemoteChangesInfo info = super.getRemoteChanges(since);
        if(info != null && info.changesSet != null) {
            JSONArray external = info.changesSet.externalServices;
            if(external != null) {
                try {
                    for(int i = 0 ; i < external.length() ; i++) {
                        String name = external.getString(i);
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Service " + name + " has changed");
                        }
                        // Names with no matching remote service are skipped without saving or
                        // notifying.
                        Service remoteService = externalServices.getRemoteService(name);
                        if(remoteService != null) {
                            if(Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Saving service: " + remoteService.getDisplayName());
                            }
                            externalServices.saveService(remoteService, false);
                            servicesImportMonitor.remoteServiceStatusChanged(remoteService, this.mediaTypes);
                        }

                    }
                } catch (JSONException e) {
                    // A JSON error stops the loop at that entry, so services listed after it are
                    // not handled, yet info is still returned.
                    Log.error(TAG_LOG, "Failed to check updated services", e);
                }
            }

        }
        return info;
    }

}
