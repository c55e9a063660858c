package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataItemInfoFactory;

/**
 * The details of Dropbox videos: those of the media type plus the dropbox origin fields.
 */
public class DropboxVideosMetadataItemInfoFactory extends OriginMetadataItemInfoFactory {

    public DropboxVideosMetadataItemInfoFactory(OriginMetadata originMetadata) {
        super(originMetadata, DropboxMetadata.DROPBOX_PATH, DropboxMetadata.DROPBOX_LINK);
    }
}
