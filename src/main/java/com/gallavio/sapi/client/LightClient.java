/*
 * Fetches one user's details from the server through a SapiService. The service is built with this
 * instance's own credentials provider. getUser makes two synchronous calls in a fixed order: first
 * the user lookup with the current validation key, then the device list. The result is the user's
 * generic info, plus the first device's phone when the list is non-empty. Any HTTP failure, error
 * envelope or I/O failure becomes a SAPIException, except device-list error code PRO-1104, which
 * returns the user without a phone. withCredentials updates the same provider object that was
 * handed to the factory, and withValidationKey changes the key used by later getUser calls.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.SapiRESTServiceFactory;
import com.gallavio.sapi.SapiService;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.ErrorWrapper;
import com.gallavio.sapi.models.profile.Device;
import com.gallavio.sapi.models.profile.User;
import com.gallavio.sapi.models.wrappers.UserDataWrapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * This class allow to perform a subset of operations on the specified
 * Gallavio server
 */
public class LightClient {

    /**
     * Field initializers run before the constructor body, so this provider exists when it is
     * passed to the factory below.
     */
    private CredentialsProvider credentialsProvider = new CredentialsProvider();
    private final SapiService sapi;
    private String validationKey;

    public LightClient(String baseUrl) {
        // The factory throws IllegalArgumentException for a blank base URL, so construction fails
        // before any request is made.
        sapi = new SapiRESTServiceFactory()
                            .withBaseUrl(baseUrl)
                            .withCredentialsProvider(credentialsProvider)
                            .create();
        // An empty key is sent until withValidationKey is called.
        validationKey = "";
    }

    /**
     * Returns general user info for the given user, with the first phone
     * of the device list if there is one.
     *
     * @param selector is the user id.
     * @return User
     */
    public User getUser(String selector) throws SAPIException {

        // Rejects a blank selector before any network call; the message refers to the selector as
        // userId.
        if(StringUtils.isBlank(selector)) {
            throw new IllegalArgumentException("userId can not be blank");
        }

        User user;

        try {

            // getUser
            Response<BaseApiWrapper<UserDataWrapper>> response = sapi.getUser(selector, validationKey).execute();
            // A successful response with a null body goes to the else branch; for example, a 200
            // with no body throws with code "HTTP-200".
            if (response.isSuccessful() && response.body() != null) {

                BaseApiWrapper<UserDataWrapper> wrapper = response.body();

                // An error envelope becomes a SAPIException whose code, message and parameters
                // come from the ErrorWrapper.
                if (wrapper.isErrorResponse()) {
                    ErrorWrapper error = wrapper.getError();
                    throw new SAPIException(error);
                }

                UserDataWrapper data = wrapper.getData();
                user = data.getUser().getGenericUserInfo();

            } else {
                // A 401 response produces "HTTP-401", which is the value of
                // SAPIException.HTTP_401.
                String code = "HTTP-" + response.code();
                String msg = response.message();
                throw new SAPIException(code, msg);
            }

            // getPhonelist
            response = sapi.getDeviceList(selector).execute();
            if (response.isSuccessful() && response.body() != null) {

                BaseApiWrapper<UserDataWrapper> wrapper = response.body();

                if (wrapper.isErrorResponse()) {

                    ErrorWrapper error = wrapper.getError();
                    // a PRO-1104 error is not treated as a failure
                    if (!"PRO-1104".equals(error.getCode())) {
                        throw new SAPIException(error);
                    }

                } else {

                    UserDataWrapper data = wrapper.getData();
                    Device[] phones = data.getUser().getPhones();
                    // Only the first device is used; an empty array leaves the user without a
                    // phone.
                    int numPhones = phones.length;

                    if (numPhones > 0) {
                        Device phone = phones[0];
                        user.withPhone(phone.getPhone());
                    }
                }

            } else {
                String code = "HTTP-" + response.code();
                String msg = response.message();
                throw new SAPIException(code, msg);
            }

        } catch(IOException e) {
            // An IOException from either call is wrapped with code IO_0000, and the original
            // exception is kept as the cause.
            throw new SAPIException(SAPIException.IO_0000, "IO error", e);
        }

        return user;
    }

    /**
     * Returns the same provider instance that the service was built with.
     */
    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * The value is stored as given, including null, and is used by the next getUser call.
     */
    public LightClient withValidationKey(String validationKey) {
        this.validationKey = validationKey;
        return this;
    }

    public LightClient withCredentials(String credentials) {
        // Changes the shared provider instead of rebuilding the service.
        credentialsProvider.set(credentials);
        return this;
    }

}
