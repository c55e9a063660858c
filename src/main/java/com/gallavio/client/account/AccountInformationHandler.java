/*
 * Moves the account's profile picture between the server and the Configuration.
 * getAccountProfilePicture fetches it through the profile picture SAPI manager.
 * uploadAccountProfilePicture posts a local file over a connection from the configuration's
 * factory, checks the HTTP status and any SAPI error in the body, then stores the file's bytes.
 * Both paths end by saving the configuration.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.IProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The profile picture of the account: downloaded from the server into the configuration, and
 * uploaded from a local file (profile/photo).
 */
public class AccountInformationHandler {

    private static final String TAG_LOG = AccountInformationHandler.class.getSimpleName();

    private static final String PHOTO_UPLOAD_URL = "/sapi/profile/photo?action=upload";
    private static final String PHOTO_FORM_FIELD = "file";
    private static final String PHOTO_CONTENT_TYPE = "image/jpeg";

    private final Configuration configuration;

    public AccountInformationHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Downloads the picture of the user and saves it in the configuration. An empty picture on
     * the server clears the stored one.
     */
    public void getAccountProfilePicture() throws SapiException {
        IProfilePictureSapiManager manager =
                new ProfilePictureSapiManager(new SapiHandler(configuration, configuration.getCredentialsProvider()));
        byte[] picture = manager.getCurrentUserProfilePicture();
        // A null result is treated as an unknown SAPI failure, while a zero-length array is a
        // valid answer that clears the picture.
        if (picture == null) {
            throw new SapiException.Unknown();
        }
        configuration.setUserPicture(picture.length > 0 ? picture : null);
        configuration.save();
    }

    /**
     * Uploads the picture file as the user's profile picture; once the server takes it, it is
     * also saved in the configuration.
     */
    public AccountInformation uploadAccountProfilePicture(File file) throws IOException, SapiException {
        Controller controller = Controller.getInstance();
        HttpConnectionAdapter conn = new ConfigurationBasedHttpConnectionFactory(
                configuration, controller.getCustomization()).createHttpConnectionForSapi();
        byte[] response;
        try {
            conn.open(configuration.getBaseServerAddress() + PHOTO_UPLOAD_URL);
            conn.setRequestMethod("POST");
            // The file is sent in the form field "file" with a JPEG content type, whatever the
            // file holds.
            conn.execute(file, file.length(), PHOTO_FORM_FIELD, PHOTO_CONTENT_TYPE);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 stops before the body is read, and the finally block
            // still closes the connection.
            if (code < 200 || code >= 300) {
                Log.error(TAG_LOG, "Profile picture upload failed with status " + code);
                throw new IOException("Profile picture upload failed with status " + code);
            }
            response = readAll(conn.openInputStream());
        } finally {
            // A failure to close is only logged, so it neither hides an exception from the request
            // nor undoes a successful upload.
            try {
                conn.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close connection", e);
            }
        }
        // A successful status can still carry a SAPI error in its body. An empty body is taken as
        // success without parsing.
        if (response.length > 0 && SapiResultError.hasError(response)) {
            SapiResultError error = SapiResultError.extractFromSapiResponse(response);
            Log.error(TAG_LOG, "Profile picture upload refused: " + error.getCode());
            throw error.toSapiException();
        }
        // The stored picture is the local file read again, not anything the server returned. A
        // read failure here throws even though the upload already succeeded.
        byte[] picture = readAll(new FileInputStream(file));
        configuration.setUserPicture(picture);
        configuration.save();
        return new AccountInformation(picture, true);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        // A null stream reads as empty, which the check above treats as success. The stream is
        // always closed, even when a read fails.
        if (is == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }
}
