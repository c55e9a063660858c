/*
 * Asks the media endpoint for the validation status of uploaded items and returns the status list
 * the server sends back. getValidationStatus wraps each upload id in an ItemValidationStatus. It
 * puts that list in an ItemValidationStatusWrapper, then puts the wrapper in a BaseApiWrapper
 * envelope. It then runs the call synchronously through the service proxy that the constructor
 * builds once. HTTP errors, envelope errors and I/O failures all reach the caller as
 * SapiClientException.
 */
package com.gallavio.sapi.client.media;

import com.gallavio.sapi.IAuthenticatedRestProvider;
import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.definition.MediaSapi;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.ErrorWrapper;
import com.gallavio.sapi.models.media.ItemValidationStatus;
import com.gallavio.sapi.models.media.ItemValidationStatusWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MediaClient implements IMediaClient {

    private final MediaSapi sapiService;

    public MediaClient(IAuthenticatedRestProvider authenticatedRestProvider) {

        // The authenticated provider builds the Retrofit proxy once, and every later call reuses
        // it.
        this.sapiService = authenticatedRestProvider.createAuthenticatedRestService(MediaSapi.class);
    }

    /**
     * Check the Validation status of Uploaded Content
     */
    @Override
    public List<ItemValidationStatus> getValidationStatus(List<Long> uploadIds) throws SapiClientException {

        try {
            List<ItemValidationStatus> requestObjectForItems = getRequestObjectForItems(uploadIds);
            ItemValidationStatusWrapper itemsWrapper = new ItemValidationStatusWrapper(requestObjectForItems);
            // The request envelope carries only data; the error slot is left null.
            BaseApiWrapper<ItemValidationStatusWrapper> baseApiWrapperProduct = new BaseApiWrapper<>(itemsWrapper, null);

            Call<BaseApiWrapper<ItemValidationStatusWrapper>> call = sapiService.getValidationStatus(baseApiWrapperProduct);
            // execute() blocks the calling thread until the reply arrives, and a network failure
            // surfaces as IOException in the catch below.
            Response<BaseApiWrapper<ItemValidationStatusWrapper>> response = call.execute();

            // There are three failure paths. A non-2xx status uses the HTTP code as the error code
            // and the raw error body as the message. A 2xx reply can still carry an error object
            // in the envelope, or come with no body or no data.
            if (!response.isSuccessful()) {
                throw new SapiClientException(String.valueOf(response.code()), response.errorBody().string());
            } else if (response.body() == null) {
                throw new SapiClientException(String.valueOf(response.code()), "Empty response body");
            } else if (response.body().getError() != null) {
                ErrorWrapper error = response.body().getError();
                throw new SapiClientException(error.getCode(), error.getMessage());
            } else if (response.body().getData() == null) {
                throw new SapiClientException(String.valueOf(response.code()), "No data in response");
            }

            // The list returned is the one parsed from the reply, not the request list built
            // above.
            return response.body().getData().getItemsStatus();
        } catch (IOException e) {
            // The I/O failure's message becomes the exception message, and the original exception
            // is kept as the cause.
            throw new SapiClientException(e.getMessage(), e);
        }
    }


    /**
     * Builds one request item per id, in input order, with duplicates kept; an empty list gives an
     * empty request, and a null list throws NullPointerException at the loop.
     */
    private List<ItemValidationStatus> getRequestObjectForItems(List<Long> uploadIds) {
        List<ItemValidationStatus> requestObjectItems = new ArrayList<>();
        for (Long uploadId: uploadIds) {
            requestObjectItems.add(new ItemValidationStatus(uploadId));
        }
        return requestObjectItems;
    }
}
