/*
 * Builds one origin metadata table for each supported origin name that has one, keyed by name in
 * the order the names were given. It then answers lookups by origin name or by metadata item id.
 * Names other than facebook, dropbox and gmail get no table, but they stay in the supported list
 * that getSupportedOrigins returns.
 */
package com.gallavio.client.source.origin;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The origin metadata tables of a source, one for each supported origin that has fields of its
 * own (facebook, dropbox, gmail). Other origins (omh, instagram) have none.
 */
public class OriginMetadataHandler implements OriginMetadataProvider {

    private final Vector<String> supportedOrigins;
    /**
     * The LinkedHashMap keeps insertion order, and that order decides which table
     * getMetadataOriginForItem probes first.
     */
    private final Map<String, OriginMetadata> originMetadata = new LinkedHashMap<String, OriginMetadata>();

    public OriginMetadataHandler(SourcePlugin sourcePlugin, Vector<String> supportedOrigins) {
        // A null list becomes an empty one, so getSupportedOrigins never returns null and the loop
        // below runs zero times.
        this.supportedOrigins = supportedOrigins != null ? supportedOrigins : new Vector<String>();
        for (String origin : this.supportedOrigins) {
            OriginMetadata metadata = createOriginMetadata(sourcePlugin, origin);
            if (metadata != null) {
                // If the list has the same name twice, a second instance replaces the first under
                // that name.
                originMetadata.put(origin, metadata);
            }
        }
    }

    private OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin, String origin) {
        if ("facebook".equals(origin)) {
            return new FacebookMetadata(sourcePlugin);
        } else if ("dropbox".equals(origin)) {
            return new DropboxMetadata(sourcePlugin);
        } else if ("gmail".equals(origin)) {
            return new GmailMetadata(sourcePlugin);
        }
        return null;
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        return supportedOrigins;
    }

    @Override
    public OriginMetadata getMetadataOrigin(String origin) {
        if (origin == null) {
            return null;
        }
        return originMetadata.get(origin);
    }

    @Override
    public OriginMetadata getMetadataOriginForItem(Long metadataId) {
        // Calls getItemWithMetadataId on each table in supported-list order and returns the first
        // table with a row for the id. The number of calls therefore grows with the number of
        // tables when there is no match.
        for (OriginMetadata metadata : originMetadata.values()) {
            if (metadata.getItemWithMetadataId(metadataId) != null) {
                return metadata;
            }
        }
        return null;
    }
}
