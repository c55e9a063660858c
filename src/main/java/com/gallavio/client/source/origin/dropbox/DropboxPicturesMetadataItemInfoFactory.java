package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataItemInfoFactory;

/**
 * The details of Dropbox pictures: those of the media type plus the dropbox origin fields.
 */
public class DropboxPicturesMetadataItemInfoFactory extends OriginMetadataItemInfoFactory {

    public DropboxPicturesMetadataItemInfoFactory(OriginMetadata originMetadata) {
        super(originMetadata, DropboxMetadata.DROPBOX_PATH, DropboxMetadata.DROPBOX_LINK);
    }
}
