/*
 * Reads and writes the user's face-recognition consent as server-side properties through
 * PropertiesHandler. Consent counts as given when the enable key is present among the properties
 * returned. Each write sends the current GMT time in epoch milliseconds as the enable-date,
 * together with the consent value when one is set. Writes run on the RxJava io scheduler, and any
 * failure is only logged.
 */
package com.gallavio.client.controller;

import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

@Deprecated
public class EnableFaceConsentController {

    private static final String TAG_LOG = EnableFaceConsentController.class.getSimpleName();

    public static final String FACE_RECOGNITION_ENABLED = "face-recognition.enable";
    public static final String FACE_RECOGNITION_SHOW_DIALOG = "FACE_RECOGNITION_SHOW_DIALOG";
    public static final String FACE_RECOGNITION_TIMESTAMP = "face-recognition.enable-date";

    private PropertiesHandler propertiesHandler = new PropertiesHandler(Controller.getInstance());

    @Deprecated
    public EnableFaceConsentController() {}

    @Deprecated
    public boolean hasFaceConsentBeenGiven() {
        Log.debug(TAG_LOG, "Retrieving properties to show face disclamer.");
        // Starts as true, so if fetching the properties throws, the method still reports consent
        // as given.
        boolean result = true;
        Vector<String> propertiesToLookFor = new Vector<String>();
        propertiesToLookFor.add(FACE_RECOGNITION_ENABLED);

        try {
            // Only whether the key exists matters, not its value; a stored "false" still counts as
            // consent given.
            if (propertiesHandler.getProperties(propertiesToLookFor).containsKey(FACE_RECOGNITION_ENABLED)) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Issue while retrieving properties:", ex);
        }

        return result;
    }

    @Deprecated
    public void setFaceConsentEnabled(boolean value) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(FACE_RECOGNITION_ENABLED, String.valueOf(value));

        putTimestampProperty(properties);
        sendPropertiesAsync(properties);
    }

    @Deprecated
    public void updatePopupTimestamp() {
        HashMap<String, String> properties = new HashMap<String, String>();

        putTimestampProperty(properties);
        sendPropertiesAsync(properties);
    }

    private void putTimestampProperty(HashMap<String, String> properties) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // getTimeInMillis returns epoch milliseconds, so the GMT time zone does not change the
        // number written.
        String date = String.valueOf(calendar.getTimeInMillis());

        properties.put(FACE_RECOGNITION_TIMESTAMP, date);
    }

    private void sendPropertiesAsync(final HashMap<String, String> properties) {
        // Fire and forget: the caller returns at once, and since sendProperties catches its own
        // exceptions, the Completable completes normally.
        Completable.fromRunnable(() -> sendProperties(properties))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void sendProperties(final HashMap<String, String> properties) {
        try {
            propertiesHandler.setProperties(properties);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Issue while saving properties.", ex);
        }
    }
}
