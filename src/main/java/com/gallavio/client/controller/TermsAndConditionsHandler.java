/*
 * Reads and writes the user's terms-and-conditions acceptance as a remote property through
 * PropertiesHandler, and copies the result into the shared Configuration. Each public method
 * either works on the calling thread or starts a one-off worker thread. The worker threads skip
 * the work while a credentials check is pending, while the synchronous path doesn't test that
 * flag. Exceptions are printed and never reach the caller.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TermsAndConditionsHandler {
    private static final String TAG_LOG = "TermsAndConditionsHandler";
    /**
     * Property name used both for reading and for writing; the value written is the acceptance
     * time.
     */
    private static final String TERMS_FIELD = "accepted-terms-and-conditions";

    private Controller controller;
    private Configuration configuration;

    public TermsAndConditionsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * With false the property is read on the caller's thread and the configuration is updated
     * before this returns; with true this returns at once and the update happens later, or not at
     * all if credentials are pending.
     */
    public void checkAcceptanceStatus(boolean startNewThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking Terms status");
        }
        if (startNewThread) {
            new GetTermsAndConditionsThread().start();
        } else {
            try {
                getAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same threading rule as checkAcceptanceStatus, but writes the acceptance time
     * instead of reading it.
     */
    public void saveAcceptanceStatus(boolean startNewThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Terms status");
        }
        if (startNewThread) {
            new SetTermsAndConditionsThread().start();
        } else {
            try {
                setAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
        HashMap<String, String> properties = new HashMap<String, String>();
        // Milliseconds since the epoch; this value doesn't depend on the zone passed to Calendar.
        long timeInMilis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        properties.put(TERMS_FIELD, String.valueOf(timeInMilis));
        propertiesHandler.setProperties(properties);
    }

    /**
     * A non-empty result means accepted, and an empty or null result sets the flag to false; the
     * configuration is then saved. An exception from getProperties skips both the flag update and
     * the save.
     */
    private void getAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
        Vector<String> properties = new Vector<String>();
        properties.add(TERMS_FIELD);
        if (propertiesHandler != null) {
            if (propertiesHandler.getProperties(properties) != null) {
                if (propertiesHandler.getProperties(properties).size() > 0) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms already accepted");
                    }
                    configuration.setTermsAndConditionsAccepted(true);
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms not accepted");
                    }
                    configuration.setTermsAndConditionsAccepted(false);
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Terms not accepted due response is null");
                }
                configuration.setTermsAndConditionsAccepted(false);
            }
        }
        configuration.save();
    }

    private class GetTermsAndConditionsThread extends Thread {

        public void run() {
            // Returns without reading while credentials are still unchecked, leaving the stored
            // flag unchanged.
            if (configuration.isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
                }
                return;
            }
            try {
                getAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class SetTermsAndConditionsThread extends Thread {

        public void run() {
            // Returns without writing while credentials are still unchecked, so no acceptance time
            // is sent.
            if (configuration.isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
                return;
            }
            try {
                setAcceptanceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
