package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataItemInfoFactory;

/**
 * The details of Facebook pictures: those of the media type plus the facebook origin fields.
 */
public class FacebookMetadataItemInfoFactory extends OriginMetadataItemInfoFactory {

    public FacebookMetadataItemInfoFactory(OriginMetadata originMetadata) {
        super(originMetadata, FacebookMetadata.FACEBOOK_PUBLISHER, FacebookMetadata.FACEBOOK_ALBUM, FacebookMetadata.FACEBOOK_LINK);
    }
}
