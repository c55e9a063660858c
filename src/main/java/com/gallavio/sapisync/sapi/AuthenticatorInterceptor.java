/*
 * Base OkHttp interceptor that signs requests to the SAPI server, runs them under a shared
 * semaphore, checks the HTTP status and, on an authorization failure, logs in again once and
 * retries. intercept wraps doRequest, which reads the credentials from the global configuration,
 * waits for and takes a permit, then calls internalDoRequest. That method sends the request,
 * buffers the body, and stores any new validation key and server time delta. A non-success status
 * is turned into an exception by throwBadResponseException, which intercept either propagates or
 * answers with a re-login. Subclasses decide how the authentication header is added and removed,
 * while validation key handling is shared.
 */
package com.gallavio.sapisync.sapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public abstract class AuthenticatorInterceptor implements Interceptor {
    private static final String TAG_LOG = AuthenticatorInterceptor.class.getSimpleName();

    public static final String AUTHORIZATION_TOKEN_NAME = "Authorization";

    /**
     * The semaphore is static, so every interceptor instance and every client share the same
     * permits. Login requests and requests sent with invalid OAuth2 credentials take the auth
     * permit; all others take the ordinary one.
     */
    public static SapiSemaphore sapiSemaphore = new SapiSemaphore();


    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        try {
            return doRequest(chain, originalRequest);
        } catch (NotAuthorizedCallException notAuthorizedCallException) {
            // A rejected login or signup is passed back unchanged, since the recovery below is
            // itself a login.
            boolean isLoginOrSignupRequest = isSapiLogin(originalRequest) || isSapiSignup(originalRequest);
            if (isLoginOrSignupRequest) {
                Log.info(TAG_LOG, () -> "NotAuthorizedCallException as response of login or signup request: propagating exception");
                throw notAuthorizedCallException;
            }

            // When the exception comes from throwBadResponseException, a 401 gives UNKNOWN and
            // reaches this branch, while a 403 gives DISABLED_USER and is rethrown below. The
            // re-login response is discarded: it is sent only so that saveNewTokens stores a fresh
            // validation key. If the re-login throws, that exception leaves intercept and the
            // original request is not retried. The retry's own failure also propagates, so there
            // is at most one re-login per intercept call.
            if (notAuthorizedCallException.getReason() != NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER) {
                Log.info(TAG_LOG, () -> "Going to re-login");
                // trying to re-login and executing the original request again
                doRequest(chain, getReLoginRequest());

                // The stale validationkey and auth header are stripped so that the retry's
                // prepareRequest attaches current ones. addQueryParameter appends rather than
                // replaces, so without this step the URL would carry two validationkey values.
                Request originalRequestWithoutAuthHeader = removeValidationKeyAndAuthenticationHeader(originalRequest);
                Log.info(TAG_LOG, () -> "Going to re-execute original request");
                return doRequest(chain, originalRequestWithoutAuthHeader);
            } else {
                Log.info(TAG_LOG, () -> "User is disabled: propagating exception");
                throw notAuthorizedCallException;
            }
        }
    }


    /**
     * For OAuth2 credentials, this method first blocks in waitSapiAuth, then marks the request for
     * the auth permit if the credentials are no longer valid. Basic credentials are signed here,
     * before a permit is taken. OAuth2 signing happens inside internalDoRequest, so the token is
     * read only once the permit is held. The finally block releases the same kind of permit that
     * was acquired, even when the request throws.
     */
    @Nullable
    private Response doRequest(Chain chain, Request originalRequest) throws IOException {
        Log.trace(TAG_LOG, () -> "AuthenticatorInterceptor called");
        Configuration configuration = Controller.getInstance().getConfiguration();
        CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();

        boolean isSapiLogin = false;
        boolean needToAddOAuthTokenValidity = false;
        Response response;

        if ((credentialsProvider != null) && (credentialsProvider.isOAuth2Credentials())) {
            try {
                Log.debug(TAG_LOG, () -> "waitSapiAuth");
                sapiSemaphore.waitSapiAuth();
            } catch (InterruptedException ie) {
            }

            if (!credentialsProvider.getOAuth2Credentials().isValid()) {
                needToAddOAuthTokenValidity = true;
                Log.debug(TAG_LOG, () -> "OAuth not valid");
            }
        }

        Request signedRequest = originalRequest;
        if ((credentialsProvider != null) && (credentialsProvider.isBasicCredentials())) {
            signedRequest = prepareRequest(signedRequest);
        }

        if ((isSapiLogin = isSapiLogin(signedRequest))) {
            Log.debug(TAG_LOG, () -> "isSapiLogin = true");
        }

        boolean needToAddAuthentication = isSapiLogin || needToAddOAuthTokenValidity;
        acquireSemaphore(needToAddAuthentication);
        try {
            response = internalDoRequest(chain, signedRequest, credentialsProvider);
        } finally {
            releaseSemaphore(needToAddAuthentication);
        }

        return response;
    }


    /**
     * Sends the request and, on success, returns a copy of the response whose body is the buffered
     * bytes, so the original can be closed in finally while the caller still reads the body.
     * Example: a 200 with an empty body buffers to null, becomes a zero-length array, and is
     * returned with the original content type. Tokens are saved before the status check, but
     * saveNewTokens ignores unsuccessful responses.
     */
    @Nullable
    private Response internalDoRequest(Chain chain, Request originalRequest, CredentialsProvider credentialsProvider) throws IOException {
        Response response = null;
        try {
            Request signedRequest = originalRequest;
            if ((credentialsProvider != null) && (credentialsProvider.isOAuth2Credentials())) {
                signedRequest = prepareRequest(signedRequest);
            }

            response = chain.proceed(signedRequest);
            byte[] responseBodyBytes = convertResponseToByteArray(response);

            saveNewTokens(responseBodyBytes, response);

            if (response.isSuccessful()) {
                Log.trace(TAG_LOG, () -> "response.isSuccessful() = true");
                if (responseBodyBytes == null) {
                    responseBodyBytes = new byte[]{};
                }
                MediaType mediaType  = response.body().contentType();
                Response signedResponse = response.newBuilder()
                        .body(ResponseBody.create(mediaType, responseBodyBytes))
                        .build();
                return signedResponse;
            }
            else {
                Log.trace(TAG_LOG, () -> "response.isSuccessful() = false");
                throwBadResponseException(signedRequest, response);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return null;
    }

    /**
     * The parameter means "needs the auth permit", which covers more than logins. On interrupt,
     * the flag is restored and an InterruptedIOException is thrown. Because this call sits before
     * doRequest's try, nothing is released for a permit that was never acquired.
     */
    private void acquireSemaphore(boolean isSapiLogin) throws InterruptedIOException {
        try {
            if (isSapiLogin) {
                Log.trace(TAG_LOG, () -> "Acquiring sapi auth permission");
                sapiSemaphore.acquireSapiAuth();
            } else {
                Log.trace(TAG_LOG, () -> "Acquiring sapi permission");
                sapiSemaphore.acquireSapi();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for sapi permission");
        }
    }

    private void releaseSemaphore(boolean isSapiLogin) {
        if (isSapiLogin) {
            Log.trace(TAG_LOG, () -> "Releasing sapi auth permission");
            sapiSemaphore.releaseSapiAuth();
        } else {
            Log.trace(TAG_LOG, () -> "Releasing sapi permission");
            sapiSemaphore.releaseSapi();
        }
    }


    private Request removeValidationKeyAndAuthenticationHeader(Request request) {
        // remove validation key query parameter
        HttpUrl httpUrlWithoutValidationKey = request.url()
                                                     .newBuilder()
                                                     .removeAllQueryParameters("validationkey")
                                                     .build();
        Request originalRequestWithoutValKey = request.newBuilder()
                                                      .url(httpUrlWithoutValidationKey)
                                                      .build();

        // remove authentication token header
        return removeAuthenticationHeader(originalRequestWithoutValKey);
    }


    /**
     * The header is added first, then the validation key. For a login or signup, only the header
     * can change the request.
     */
    private Request prepareRequest(Request originalRequest) {
        Log.debug(TAG_LOG, () -> "Going to prepare request");
        return addValidationKey(addAuthenticationHeader(originalRequest));
    }

    /**
     * Every branch throws. A 401 or 403 on a login also broadcasts InvalidCredentialsMessage to
     * log the user out. A 401 gives reason UNKNOWN, which intercept retries after a re-login; a
     * 403 gives DISABLED_USER, which it does not retry. 404 and 501 become
     * NotSupportedCallException, and 402 becomes PaymentRequiredException. Every other code,
     * including 500 on a login, becomes an HttpErrorException that carries the headers when they
     * are present.
     */
    private void throwBadResponseException(Request originalRequest, Response response)
                                          throws NotSupportedCallException, PaymentRequiredException,
                                                 HttpErrorException, NotAuthorizedCallException {
        if (response.code() == 401) {
            Log.error(TAG_LOG, () -> "SAPI unauthorized: " + originalRequest.url().encodedPath());
            if (isSapiLogin(originalRequest)) requestLogout(401);
            logInfoForUnauthorizedError(originalRequest);
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.UNKNOWN);
        } else if (response.code() == 403) {
            Log.error(TAG_LOG, () -> "User disabled: " + originalRequest.url().encodedPath());
            if (isSapiLogin(originalRequest)) requestLogout(403);
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER);
        } else if (response.code() == 404) {
            Log.error(TAG_LOG, () -> "SAPI not found: " + originalRequest.url().encodedPath());
            throw new NotSupportedCallException();
        } else if (response.code() == 501) {
            Log.error(TAG_LOG, () -> "SAPI not implemented: " + originalRequest.url().encodedPath());
            throw new NotSupportedCallException();
        } else if (response.code() == 402) {
            Log.error(TAG_LOG, () -> "Payment required");
            throw new PaymentRequiredException();
        } else if ((response.code() == 500) && isSapiLogin(originalRequest)) {
            // internal error during login
            Log.error(TAG_LOG, () -> "Internal error on login, logging and ignoreing it");
            Headers headers = response.headers();
            if (headers != null) {
                throw new HttpErrorException(response.code(), headers.toMultimap());
            } else {
                throw new HttpErrorException(response.code());
            }
        } else {
            // an unexpected error occurred
            Log.error(TAG_LOG, () -> "SAPI query error: " + response.code());
            Headers headers = response.headers();
            if (headers != null) {
                throw new HttpErrorException(response.code(), headers.toMultimap());
            } else {
                throw new HttpErrorException(response.code());
            }
        }
    }

    private void requestLogout(int code) {
        Log.error(TAG_LOG, () -> "Going to send InvalidCredentialsMessage to logout the user");
        InvalidCredentialsMessage invalidCredentialsMessage = new InvalidCredentialsMessage(code);
        Bus.getInstance().sendMessage(invalidCredentialsMessage);
    }


    /**
     * Sends a POST with an empty body to the base address plus /sapi/login?action=login. This path
     * and action are the ones isSapiLogin checks, so no validation key is added, the auth permit
     * is taken and, for basic credentials, the Authorization header is set.
     */
    private Request getReLoginRequest() {
        String reloginUrl = Controller.getInstance().getConfiguration().getBaseServerAddress() + "/sapi/login" + "?action=" + StringUtil.encodeURLString("login");
        Request.Builder builder = new Request.Builder()
                .post(RequestBody.create(null, Util.EMPTY_BYTE_ARRAY))
                .url(reloginUrl);

        return builder.build();
    }


    /**
     * Only successful bodies are parsed. A body that is not a JSON object gives null, and both
     * updates then do nothing.
     */
    protected void saveNewTokens(byte[] content, Response response) {
        if (response.isSuccessful()) {
            // Observes if the response contains the server delta time and calculates and
            // saves it for the future requests
            JSONObject jsonResponse = convertToJSONObject(content);
            updateDeltaTime(jsonResponse);

            // observes if the response contains the validationkey and saves it
            // to pass to the future requests
            updateValidationKey(jsonResponse);
        }
    }


    /**
     * A login or signup goes out without a key, and so does any request when no key is stored yet.
     * Otherwise the stored key is appended as the validationkey query parameter.
     */
    private Request addValidationKey(Request request) {
        if (!isSapiLogin(request) && !isSapiSignup(request)) {
            String validationKey = SapiStore.getInstance().getValidationKey();
            if (StringUtil.isNotNullNorEmpty(validationKey)) {
                // adds validationkey as query parameter of the request
                HttpUrl httpUrl = request.url()
                                         .newBuilder()
                                         .addQueryParameter("validationkey", validationKey)
                                         .build();
                return request.newBuilder()
                              .url(httpUrl)
                              .build();
            } else {
                return request;
            }
        } else {
            Log.debug(TAG_LOG, () -> "SapiLogin or Signup, no need to add the validation key");
            return request;
        }
    }


    protected abstract Request addAuthenticationHeader(Request request);

    protected abstract Request removeAuthenticationHeader(Request request);

    protected abstract void logInfoForUnauthorizedError(Request request);

    protected boolean isHeaderExists(Request request, String headerName) {
        return request.header(headerName) != null;
    }

    /**
     * Matches only when the encoded path is exactly /sapi/login and the action query parameter is
     * login. A server address with a path prefix, or a different action, does not count as a
     * login.
     */
    protected boolean isSapiLogin(Request request) {
        return request.url().encodedPath().equals("/sapi/login")
                && request.url().querySize() > 0 && "login".equals(request.url().queryParameter("action"));
    }

    private boolean isSapiSignup(Request request) {
        return request.url().encodedPath().equals("/sapi/mobile")
                && request.url().querySize() > 0 && "signup".equals(request.url().queryParameter("action"));
    }

    /**
     * Decodes the bytes as UTF-8. Null input, a decoding failure, or text that is not a JSON
     * object all give null.
     */
    private JSONObject convertToJSONObject(byte[] rawData) {
        JSONObject jsonResponse = null;
        if (rawData != null) {
            try {
                jsonResponse = new JSONObject(new String(rawData, "UTF-8"));
            } catch (IOException | JSONException e) {
            }
        }
        return jsonResponse;
    }

    /**
     * With a known length, reading stops after that many bytes or at end of stream; a short body
     * is only logged. A length of 0 reads nothing. With an unknown length it reads to end of
     * stream, and an IOException is passed on. An empty result is returned as null.
     */
    private byte[] convertResponseToByteArray(Response response) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        try {
            InputStream is = response.body().byteStream();

            long length = response.body().contentLength();
            int read;

            if (length > 0) {
                long knownLength = length;
                Log.trace(TAG_LOG, () -> "Response length is known " + knownLength);
                // Content length is known. Don't need to read until -1
                byte[] data = new byte[1024];
                do {
                    read = is.read(data);
                    // At end of stream, read is -1, which raises length by one, but the loop stops
                    // on -1 anyway. Example: a declared length of 100 with a stream that ends
                    // after 60 bytes leaves 40, then 41, and the mismatch is logged.
                    length -= read;
                    if (read != -1) {
                        bos.write(data, 0, read);
                    }
                } while (read != -1 && length > 0);
                if (length > 0) {
                    Log.error(TAG_LOG, () -> "Content length mismatch");
                }
            } else if (length < 0) {
                Log.trace(TAG_LOG, () -> "Response length is unknown (probably chunked encoding)");
                try {
                    byte[] data = new byte[1024];
                    do {
                        read = is.read(data);
                        if (read != -1) {
                            bos.write(data, 0, read);
                        }
                    } while (read != -1);
                } catch (IOException ioe) {
                    Log.error(TAG_LOG, () -> "The end of the stream was reached with an exception ", ioe);
                    throw ioe;
                }
            }

            byte[] responseBody = bos.toByteArray();
            if (responseBody.length == 0) {
                return null;
            } else {
                return responseBody;
            }

        } finally {
            bos.close();
        }

    }

    /**
     * The key is taken only from a nested data object, as in {"data":{"validationkey":"k"}}; a
     * top-level validationkey is ignored.
     */
    private void updateValidationKey(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            if (jsonResponse.has("data")) {
                JSONObject data = jsonResponse.optJSONObject("data");
                if (data != null) {
                    if (data.has("validationkey")) {
                        String newValKey = data.optString("validationkey");
                        SapiStore.getInstance().updateValidationKey(newValKey);
                    }
                }
            }
        }
    }

    /**
     * The delta is the server clock minus the local clock, in milliseconds: a responsetime of
     * 1000500 read at local time 1000000 stores 500. A missing value leaves the delta unchanged,
     * and a non-numeric one is logged and skipped.
     */
    private void updateDeltaTime(JSONObject jsonResponse) {
        if ((jsonResponse != null) && (jsonResponse.has("responsetime"))) {
            try {
                String serverTimeString = jsonResponse.getString("responsetime");
                long localTime = System.currentTimeMillis();
                SapiHandler.updateDeltaTime(Long.parseLong(serverTimeString) - localTime);
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Cannot parse server responsetime");
            }
        }
    }
}
