package com.gallavio.client.source.origin;

import java.util.Vector;

/**
 * Gives the origin metadata tables of a source.
 */
public interface OriginMetadataProvider {

    Vector<String> getSupportedOrigins();

    /**
     * The origin metadata for the given origin name, null if the origin has no own table.
     */
    OriginMetadata getMetadataOrigin(String origin);

    /**
     * The origin metadata holding a row for the given metadata item, null if none does.
     */
    OriginMetadata getMetadataOriginForItem(Long metadataId);
}
