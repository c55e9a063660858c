package com.gallavio.sapi.client.media;

import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.models.media.ItemValidationStatus;

import java.util.List;

/**
 * Sapi API exposed methods related to media operations
 */
public interface IMediaClient {

    /**
     * Check the Validation status of Uploaded Content
     */
    List<ItemValidationStatus> getValidationStatus(List<Long> uploadIds) throws SapiClientException;
}
