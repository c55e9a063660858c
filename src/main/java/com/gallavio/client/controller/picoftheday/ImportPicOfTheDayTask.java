/*
 * Imports the picture of the day into the gallery as a background task. The cached pic of the day
 * is checked first: if its origin is "omh" it counts as already imported, so an optional message
 * is shown and the callback gets the item's local id without any network call. Otherwise, when a
 * connection is available, the import API is called. A non-null response updates the repository
 * cache, inserts a metadata row into the gallery table and passes the new key to the callback. A
 * null response re-reads the pic of the day to choose between the already-imported message and an
 * error. The with... builder methods must be applied before run.
 */
package com.gallavio.client.controller.picoftheday;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.IPicOfTheDayRepository;
import com.gallavio.dal.PicOfTheDayRepository;
import com.gallavio.functional.Consumer;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.IPicOfTheDaySapiManager;
import com.gallavio.sapisync.sapi.PicOfTheDaySapiManager;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.UUID;

/**
 * The class manages the import process of the pic of the day into the user DL
 */
public class ImportPicOfTheDayTask extends BasicTask {
    private static final String TAG_LOG = ImportPicOfTheDayTask.class.getSimpleName();

    private final IPicOfTheDaySapiManager picOfTheDaySapiManager;
    private final DisplayManager displayManager;
    private final Localization localization;
    private final RefreshTrigger refreshTrigger;
    private final RefreshablePluginManager refreshablePluginManager;
    private final IPicOfTheDayRepository picOfTheDayRepository;

    /**
     * Optional. It receives the gallery luid of the imported or already present item, and it can
     * receive null when addToDB cannot insert the row.
     */
    private Consumer<Long> callbackOnImported;
    /**
     * Cleared by withImportedMessagesDisabled. It gates only the already-imported message, not the
     * progress or error messages.
     */
    private boolean showImportedMessages = true;

    public ImportPicOfTheDayTask(IPicOfTheDaySapiManager picOfTheDaySapiManager, 
                                 DisplayManager displayManager, 
                                 Localization localization, 
                                 RefreshTrigger refreshTrigger,
                                 RefreshablePluginManager refreshablePluginManager,
                                 IPicOfTheDayRepository picOfTheDayRepository) {
        this.picOfTheDaySapiManager = picOfTheDaySapiManager;
        this.displayManager = displayManager;
        this.localization = localization;
        this.refreshTrigger = refreshTrigger ;
        this.refreshablePluginManager = refreshablePluginManager;
        this.picOfTheDayRepository = picOfTheDayRepository;
    }

    /**
     * Wires every dependency from the Controller singleton, with fresh SAPI manager and repository
     * instances.
     */
    public static ImportPicOfTheDayTask getNewInstance() {
        Controller controller = Controller.getInstance();
        ImportPicOfTheDayTask instance = new ImportPicOfTheDayTask(PicOfTheDaySapiManager.getNewInstance(), 
                                               controller.getDisplayManager(), 
                                               controller.getLocalization(),
                                               controller.getRefreshTrigger(),
                                               controller.getRefreshablePluginManager(),
                                               PicOfTheDayRepository.getNewInstance());
        return instance;
    }

    public ImportPicOfTheDayTask withCallbackOnImported(Consumer<Long> callbackOnImported) {
        this.callbackOnImported = callbackOnImported;
        return this;
    }

    public ImportPicOfTheDayTask withImportedMessagesDisabled() {
        this.showImportedMessages = false;
        return this;
    }

    public void run() {
        // Any exception escaping the import path, including one from handleFailedImport, shows the
        // generic error message. Exceptions inside handleSuccessfulImport are caught there and
        // only logged.
        try {
            Log.info(TAG_LOG, () -> "Start import pic of the day");
            importPicOfTheDay();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error importing picture", e);
            showPicImportError();
        }
    }

    private void importPicOfTheDay() throws Exception {
        MetadataBasicInfo currentPicOfTheDay = picOfTheDayRepository.getPicOfTheDayFromCache().blockingGet();
        // An item that already exists short-circuits the import. Its luid is found by GUID in the
        // gallery metadata table, and the callback is skipped when no row matches.
        if (showMessageIfAlreadyImported(currentPicOfTheDay)) {
            if (callbackOnImported != null) {
                Long luid = MediaMetadataUtils.getLuidFromGuid(String.valueOf(currentPicOfTheDay.getGuid()), getGalleryPlugin().getMetadataTable());
                if (luid != null) {
                    callbackOnImported.accept(luid);
                }
            }
            return;
        }

        // When no connection is available, the display manager shows its own message and the task
        // ends quietly.
        if (!displayManager.isConnectionAvailableOrDisplayMessage()) {
            Log.info(TAG_LOG, () -> "No connection: cannot import the pic of the day");
            return;
        }

        // The progress message is shown before the blocking API call; a null response is the only
        // failure signal.
        displayManager.showMessage(localization.getLanguage("pic_of_the_day_import_in_progress"));
        JSONObject importResponse = picOfTheDaySapiManager.importPicOfTheDay();
        boolean success = importResponse != null;
        if (success) {
            handleSuccessfulImport(importResponse);
        } else {
            handleFailedImport();
        }
    }

    @Override
    public String getId() {
        // Each call returns a new random id such as ImportPicOfTheDayTask-<uuid>, so the ids of
        // two calls differ even on the same instance.
        return String.format("%s-%s", ImportPicOfTheDayTask.class.getSimpleName(), UUID.randomUUID().toString());
    }

    private void handleSuccessfulImport(JSONObject importResponse) {
        try {
            // The cache is updated before the insert. If the insert throws, the cache already
            // holds the response, the callback is skipped and the error is only logged.
            picOfTheDayRepository.updatePicOfTheDayInCache(importResponse);
            Long luid = addToDB(importResponse);
            if (callbackOnImported != null) {
                callbackOnImported.accept(luid);
            }
            
            Log.info(TAG_LOG, () -> "Pic of the day imported");            
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error handle post import of the day", e);            
        }
    }

    private void handleFailedImport() throws Exception {
        Log.info(TAG_LOG, () -> "Fail to import pic of the day: does it already exist?");
        // Re-reads the pic of the day. An already-imported item shows that message when enabled;
        // any other item shows the error. An empty result emits nothing, so no message is shown at
        // all.
        picOfTheDayRepository.getPicOfTheDay()
                       .filter(m -> !showMessageIfAlreadyImported(m))
                       .subscribe((m) -> showPicImportError());
    }

    private void showPicImportError() {
        displayManager.showMessage(localization.getLanguage("pic_of_the_day_import_error"));
    }

    private boolean showMessageIfAlreadyImported(MetadataBasicInfo metadataInfoItem) {
        // A null item, or one with any origin other than "omh", counts as not imported.
        if (metadataInfoItem != null && metadataInfoItem.getOrigin().equals("omh")) {
            Log.info(TAG_LOG, () -> "Pic of the day already exists in the DL of the user");
            if (showImportedMessages) {
                displayManager.showMessage(localization.getLanguage("pic_of_the_day_already_imported"));
            }
            return true;
        } else {
            return false;
        }        
    }

    private Long addToDB(JSONObject importResponse) throws Exception {
        if (importResponse == null) {
            Log.error(TAG_LOG, () -> "Cannot save into DB the imported pic of the day: null value");
            return null;
        }

        // optString yields an empty string for a missing key, which is rejected here before any
        // row is created.
        String mediaType = importResponse.optString("mediatype");
        if (mediaType.isEmpty()) {
            Log.error(TAG_LOG, () -> "MediaType is null for item with GUID " + importResponse.optString("id") + ": cannot fill the metadata tuple");
            return null;
        }

        Table metadataTable = getGalleryPlugin().getMetadataTable();
        // A new row is filled by the media-type specific TupleFiller from a MediaSyncItem that
        // wraps the whole JSON response, with the response's id as its GUID. getString throws if
        // id is absent.
        Tuple tuple = metadataTable.createNewRow();
        TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType, null, Controller.getInstance().getMediaUtils());

        String guid = importResponse.getString("id");
        MediaSyncItem fakeSyncItem = new MediaSyncItem(guid, mediaType, 'N', null, importResponse, null);
        fakeSyncItem.setGuid(guid);
        tupleFiller.populateTupleWithMetadata(tuple, null, fakeSyncItem);
        metadataTable.insert(tuple);
        // Returns the key assigned by insert as the new luid.
        return (Long)tuple.getKey();
    }

    private RefreshablePlugin getGalleryPlugin() {
        // The gallery plugin is looked up again on each call.
        return refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
     }

}
