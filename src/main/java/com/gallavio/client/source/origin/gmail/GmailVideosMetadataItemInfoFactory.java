package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataItemInfoFactory;

/**
 * The details of Gmail videos: those of the media type plus the gmail origin fields.
 */
public class GmailVideosMetadataItemInfoFactory extends OriginMetadataItemInfoFactory {

    public GmailVideosMetadataItemInfoFactory(OriginMetadata originMetadata) {
        super(originMetadata, GmailMetadata.GMAIL_EMAIL_SENDER, GmailMetadata.GMAIL_EMAIL_SUBJECT);
    }
}
