/*
 * Fetches the count for one label from a LabelSapi service, which the authenticated REST provider
 * creates once at construction. The call runs synchronously, and the result is a BaseApiWrapper
 * holding either the count or an ErrorWrapper. HTTP failures give an error built from the status
 * code and reason. A successful response without data gives the body's error, or a status-based
 * one when the body is missing or has no error.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.IAuthenticatedRestProvider;
import com.gallavio.sapi.LabelSapi;
import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.logger.Logger;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.ErrorWrapper;
import com.gallavio.sapi.models.label.LabelCountWrapper;

import java.io.IOException;

import retrofit2.Response;

public class LabelClient implements ILabelClient {

    private static final String TAG_LOG = LabelClient.class.getSimpleName();

    private final LabelSapi sapiService;

    public LabelClient(IAuthenticatedRestProvider restProvider) {
        this.sapiService = restProvider.createAuthenticatedRestService(LabelSapi.class);
    }

    @Override
    public BaseApiWrapper<Integer> getLabelRemoteCount(String label) throws IOException, SapiClientException {
        Logger.debug(TAG_LOG, "getLabelRemoteCount was called");
        // The label is passed to the service unchanged, and an IOException from execute reaches
        // the caller.
        Response<BaseApiWrapper<LabelCountWrapper>> response = sapiService.getCount(label).execute();
        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
            Integer count = response.body().getData().getCount();
            return new BaseApiWrapper<>(count, null);
        } else if (!response.isSuccessful()) {
            ErrorWrapper error = getHttpError(response);
            Logger.error(TAG_LOG, "Error while getLabelRemoteCount method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        } else {
            // A 200 response whose body is {"error": {...}} returns that error, while a 200
            // response with no body falls back to a code of "200".
            ErrorWrapper error = response.body() != null ? response.body().getError() : null;
            if (error == null) {
                error = getHttpError(response);
            }
            Logger.error(TAG_LOG, "Error while getLabelRemoteCount method with msg: " + error.getMessage());
            return new BaseApiWrapper<>(null, error);
        }
    }

    /**
     * The status code becomes the error code as text, and the HTTP reason phrase becomes the
     * message.
     */
    private ErrorWrapper getHttpError(Response response) {
        ErrorWrapper errorWrapper = new ErrorWrapper();
        errorWrapper.setCode(String.valueOf(response.code()));
        errorWrapper.setMessage(response.message());
        return errorWrapper;
    }
}
