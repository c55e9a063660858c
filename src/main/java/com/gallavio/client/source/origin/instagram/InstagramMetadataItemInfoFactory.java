package com.gallavio.client.source.origin.instagram;

import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataItemInfoFactory;

/**
 * The details of Instagram items. Instagram has no origin table of its own, so they are those of
 * the media type (and the origin fields, if an origin table is ever given).
 */
public class InstagramMetadataItemInfoFactory extends OriginMetadataItemInfoFactory {

    public InstagramMetadataItemInfoFactory(OriginMetadata originMetadata) {
        super(originMetadata);
    }
}
