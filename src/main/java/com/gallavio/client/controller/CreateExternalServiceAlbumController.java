/*
 * Drives album creation on an external service from the send-item screen. startCreationAlbum shows
 * a progress dialog, stores the privacy and attributes, and runs a CreateExternalServiceAlbumTask
 * on a new thread. The task reports back through the inner AlbumCreationListener, which closes the
 * dialog and, on success, adds the new album to the screen as the default. The remaining methods
 * answer field questions by querying the service's important fields.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

import java.util.HashMap;

public class CreateExternalServiceAlbumController {
    private static final String TAG_LOG = CreateExternalServiceAlbumController.class.getSimpleName();
    private SendItemScreen screen;
    private DisplayManager displayManager;
    /**
     * Handle of the open progress dialog, -1 until startCreationAlbum shows one; the listener uses
     * it to dismiss that dialog.
     */
    private int progressId = -1;
    private Controller controller;
    private HashMap<String, String> albumAttributes;
    private Service service;
    private String albumPrivacy;

    public CreateExternalServiceAlbumController(Controller controller, Service service, SendItemScreen screen) {
        this.controller = controller;
        this.service = service;
        this.screen = screen;
        setDisplayManager(this.controller.getDisplayManager());
    }

    /**
     * Starts the album creation on the given service
     * @param albumPrivacy privacy of album to be created
     * @param albumAttributes map from SAPI attribute key to the user selected value
     */
    public void startCreationAlbum(final String albumPrivacy, final HashMap<String, String> albumAttributes) {
        // Kept in fields because the listener reads them later to build the Album.
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumAttributes;

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting dialog");
        }
        progressId = displayManager.showProgressDialog(screen, controller.getLocalization().getLanguage("message_please_wait"));
        // Each call starts its own thread and runs the task synchronously on it, so the listener
        // callback also runs on that thread rather than the caller's.
        Thread albumCreationTaskTh = new Thread(new Runnable() {
            public void run() {
                AlbumCreationListener listener = new AlbumCreationListener();
                CreateExternalServiceAlbumTask task = new CreateExternalServiceAlbumTask(albumPrivacy, albumAttributes, listener, service, controller.getConfiguration());
                task.run();
            }
        });
        albumCreationTaskTh.start();
    }

    /**
     * Inner, non-static class so it can read the outer progressId, screen and stored album data.
     */
    class AlbumCreationListener {

        /**
         * Called when the task has finished.
         * @param hadErrors true if the creation failed
         * @param response the server response, may be null
         */
        public void finishedCreation(boolean hadErrors, JSONObject response) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Finishing dialog " + progressId);
            }
            // The dialog is dismissed whatever the outcome, errors included.
            displayManager.dismissProgressDialog(screen, progressId);
            if ((!hadErrors) && (response != null)) {
                String id = response.optString("id");
                // An id of "-1" in a successful response still counts as no album; any other id
                // becomes the screen's default album.
                if (!id.equals("-1")) {
                    Album album = new Album(id, ExternalServiceUtils.getSAPINamesFromAttributes(albumAttributes), albumPrivacy);
                    screen.addAlbumAndMarkAsDefault(album);
                }
            }
        }
    }

    /**
     * True when key is one of the service's important fields; the map is rebuilt on every call.
     */
    public boolean getImportantFieldsFromService(String key) {
        HashMap impFields = ExternalServiceUtils.getImportantFieldsFromService(service);
        return impFields.containsKey(key);
    }

    public boolean isFieldRequired(String key) {
        HashMap impFields = ExternalServiceUtils.getImportantFieldsFromService(service);
        return ExternalServiceUtils.isFieldRequired(impFields, key);
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }
}
