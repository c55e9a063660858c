/*
 * Declares one operation that returns a label's remote count wrapped in a BaseApiWrapper.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.models.BaseApiWrapper;

import java.io.IOException;

public interface ILabelClient {
    BaseApiWrapper<Integer> getLabelRemoteCount(String label) throws IOException, SapiClientException;
}
