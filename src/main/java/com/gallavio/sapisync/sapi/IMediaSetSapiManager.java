package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Makes public sets (links to a landing page) of items or of a label. Null when it fails.
 */
public interface IMediaSetSapiManager {

    MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid);

    MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid, String text);

    MediaSetLandingPageResponse saveMediaSetForLabel(Label label);
}
