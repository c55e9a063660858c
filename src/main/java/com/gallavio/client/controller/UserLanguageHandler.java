package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * UserLanguageHandler is used to report the user's language
 * to the server if it was not reported yet.
 */
public class UserLanguageHandler {

    private static final String TAG_LOG = "UserLanguageHandler";
    private Controller controller;
    private Configuration configuration;
    
    /**
     * UserLanguageHandler is the constructor initializing 
     * the controller and configuration
     * @param controller
     */
    public UserLanguageHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * This method is used to invoke the setUserLanguageStatus to set the language status.
     * 
     * @param asynch set whether the setUserLanguageStatus method should be invoked in a thread
     */
    public void saveUserLanguageStatus(boolean asynch) {
        // In the synchronous path any exception is printed and swallowed, so callers never see a
        // failure.
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Language status");
        }
        
        // Set language status
        if(asynch) {
            // Each asynchronous call starts a new thread. That thread gives up if the credentials
            // check is still pending.
            new SetUserLanguageThread().start();
        } else {
            try {
                setUserLanguageStatus();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
        
    /**
     * This method sends a SetProperties request
     * @throws Exception 
     */
    private void setUserLanguageStatus() throws Exception {
        // Reset language report
        getUserLanguageStatus();
        // if it was not reported, report it
        if(!configuration.isLanguageReported()) {
            // Reached only when the server query did not mark the language as reported. It sends
            // the default locale's language code, for example "en".
            PropertiesHandler propertiesHandler = getPropertiesHandler();

            HashMap<String, String> map = new HashMap<String, String>();
            String language = Locale.getDefault().getLanguage();
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Reporting language " + language);
            }
            map.put("portal.language", language);

            propertiesHandler.setProperties(map);
        }
    }

    /**
     * This method verify if the user language has already set or not.
     * This method is used to send a request to the server to get the value of language.
     * @throws Exception 
     */
    protected void getUserLanguageStatus() throws Exception {
        // The configuration is saved even when the handler is null. In that case the reported flag
        // is left unchanged.
        PropertiesHandler propertiesHandler = getPropertiesHandler();
        Vector<String> keys = new Vector<String>();
        keys.add("portal.language");

        //Read user's language reported status
        if(propertiesHandler != null) {
            // A null response and an empty result both mark the language as not reported, so
            // setUserLanguageStatus will send it.
            if(propertiesHandler.getProperties(keys) != null) {
                if(propertiesHandler
                        .getProperties(keys).size() > 0) {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language already reported");
                    }
                    //Set language to configuration
                    configuration.setLanguageReported(true);
                } else {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Language not reported");
                    }
                    configuration.setLanguageReported(false);
                }
            } else {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Language not accepted due response is null");
                }
                //Set language to configuration
                configuration.setLanguageReported(false);
            }
        }
        //Save configuration
        configuration.save();
    }

    /**
     * This method is used to return the 
     * property handler with controller details  
     * @return propertiesHandler
     */
    protected PropertiesHandler getPropertiesHandler() {
        return new PropertiesHandler(controller);
    }

    /**
     * Internal thread class to set the user's language
     *
     */
    private class SetUserLanguageThread extends Thread {
        
        public void run() {
            // Nothing is queried or sent while the credentials check is pending. A later call is
            // needed to report the language.
            if(configuration.isCredentialsCheckPending()) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
                return;
            }
            // Set language status
            try {
                setUserLanguageStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    
}
