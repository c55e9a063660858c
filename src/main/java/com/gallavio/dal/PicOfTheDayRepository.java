/*
 * Supplies the picture of the day, from the server when the device is online and from the Store
 * cache otherwise, hiding a picture the user discarded. Two Store entries are kept: the picture's
 * metadata, and a PicOfTheDayInfo with its guid, discarded flag and isNew flag. A fetched or
 * pushed picture goes through updateCache, which rewrites both; discard and undiscard rewrite only
 * the info, using the guid of the cached metadata.
 */
package com.gallavio.dal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Store;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IPicOfTheDaySapiManager;
import com.gallavio.sapisync.sapi.MetadataBasicInfoParser;
import com.gallavio.sapisync.sapi.PicOfTheDaySapiManager;
import com.gallavio.util.Log;

import io.reactivex.Maybe;

public class PicOfTheDayRepository implements IPicOfTheDayRepository {

    private final static String TAG_LOG = PicOfTheDayRepository.class.getSimpleName();

    private static final String STORE_KEY_PIC_OF_THE_DAY_INFO = "STORE_KEY_PIC_OF_THE_DAY_INFO";
    private static final String STORE_KEY_PIC_OF_THE_DAY_ITEM_METADATA_INFO = "STORE_KEY_PIC_OF_THE_DAY_ITEM_METADATA_INFO";

    private final IPicOfTheDaySapiManager picOfTheDaySapiManager;
    private final Store store;
    private final NetworkStatus networkStatus;

    /**
     * All dependencies are passed in; getNewInstance wires the standard ones from the controller
     * and platform.
     */
    public PicOfTheDayRepository(
            IPicOfTheDaySapiManager picOfTheDaySapiManager,
            Store store,
            NetworkStatus networkStatus
    ) {
        this.picOfTheDaySapiManager = picOfTheDaySapiManager;
        this.store = store;
        this.networkStatus = networkStatus;
    }

    public static IPicOfTheDayRepository getNewInstance() {
        Controller controller = Controller.getInstance();
        return new PicOfTheDayRepository(
                PicOfTheDaySapiManager.getNewInstance(),
                controller.getStore(),
                PlatformFactory.createNetworkStatus()
        );
    }

    @Override
    public Maybe<MetadataBasicInfo> getPicOfTheDay() throws Exception {
        // The server call runs as soon as this method is called. A discarded picture yields an
        // empty Maybe, and then updateCache does not run, so the cache is refreshed only for
        // pictures that are shown.
        if (networkStatus.isConnected()) {
            Log.debug(TAG_LOG, () -> "There is internet connection. Going to take pic of the day from server");
            return getPicOfTheDayFromServer()
                    .filter(metadataBasicInfo -> !isPictureDiscarded(metadataBasicInfo))
                    .doOnSuccess(metadataBasicInfo -> updateCache(metadataBasicInfo));
        } else {
            Log.debug(TAG_LOG, () -> "No internet connection. Going to take the pic for the day from cache");
            return getPicOfTheDayFromCache()
                    .filter(metadataBasicInfo -> !isPictureDiscarded(metadataBasicInfo));
        }
    }

    /**
     * Reads the old metadata and info before overwriting them, since isNew depends on both. If the
     * stored info has the same guid, its isNew is kept; otherwise the picture is new unless the
     * old metadata had that guid. Example: info guid 5, metadata guid 5, server guid 7 gives isNew
     * true; server guid 5 keeps the stored flag. The discarded flag is always reset to false.
     */
    private void updateCache(MetadataBasicInfo metadataBasicInfo) throws Exception {
        MetadataBasicInfo cachedPicOfTheDay = getPicOfTheDayFromCache().blockingGet();
        PicOfTheDayInfo currentPicOfTheDayInfo = getCurrentFileInfo();
        saveIntoCache(metadataBasicInfo);
        PicOfTheDayInfo newPicOfTheDayInfo = new PicOfTheDayInfo();
        newPicOfTheDayInfo.setGuid(metadataBasicInfo.getGuid());
        newPicOfTheDayInfo.setDiscarded(false);
        if (currentPicOfTheDayInfo != null && currentPicOfTheDayInfo.getGuid() == metadataBasicInfo.getGuid()) {
            newPicOfTheDayInfo.setIsNew(currentPicOfTheDayInfo.isNew());
        } else {
            boolean isNew = !(cachedPicOfTheDay != null && cachedPicOfTheDay.getGuid() == metadataBasicInfo.getGuid());
            newPicOfTheDayInfo.setIsNew(isNew);
        }
        saveIntoCache(newPicOfTheDayInfo);
    }

    @Override
    public void updatePicOfTheDayInCache(JSONObject picOfTheDay) {
        try {
            MetadataBasicInfoParser metadataParser = new MetadataBasicInfoParser();
            metadataParser.parseMetadataBasicInfo(picOfTheDay)
                    .doOnSuccess(serverPicOfTheDay -> updateCache(serverPicOfTheDay))
                    .blockingGet();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error updating the pic of the day cache", e);
        }
    }

    @Override
    public Maybe<MetadataBasicInfo> getPicOfTheDayFromCache() throws Exception {
        return store.get(STORE_KEY_PIC_OF_THE_DAY_ITEM_METADATA_INFO, MetadataBasicInfo.class);
    }

    @Override
    public void discardCurrentPicOfTheDay() throws Exception {
        Log.trace(TAG_LOG, () -> "Going to discard the current pic of the day");
        getPicOfTheDayFromCache()
                .map(metadataBasicInfo -> createPicOfTheDayInfo(metadataBasicInfo.getGuid(), true))
                .doOnSuccess(this::saveIntoCache)
                .blockingGet();
        Log.info(TAG_LOG, () -> "Pic of the day discarded");
    }

    @NonNull
    protected PicOfTheDayInfo createPicOfTheDayInfo(long guid, boolean isDiscarded) {
        PicOfTheDayInfo picOfTheDayInfo = new PicOfTheDayInfo();
        picOfTheDayInfo.setGuid(guid);
        picOfTheDayInfo.setDiscarded(isDiscarded);
        return picOfTheDayInfo;
    }

    @Override
    public void undiscardCurrentPicOfTheDay() throws Exception {
        Log.trace(TAG_LOG, () -> "Going to undo discard for the current pic of the day");
        getPicOfTheDayFromCache()
                .map(metadataBasicInfo -> createPicOfTheDayInfo(metadataBasicInfo.getGuid(), false))
                .doOnSuccess(this::saveIntoCache)
                .blockingGet();
        Log.info(TAG_LOG, () -> "Pic of the day: undo discard completed");
    }

    @Override
    public boolean isCurrentPicOfTheDayNew() throws Exception {
        PicOfTheDayInfo picOfTheDayInfo = getCurrentFileInfo();
        return picOfTheDayInfo != null ? picOfTheDayInfo.isNew() : false;
    }

    @Override
    public void setCurrentPicOfTheDayAsOld() throws Exception {
        PicOfTheDayInfo picOfTheDayInfo = getCurrentFileInfo();
        if (picOfTheDayInfo != null) {
            picOfTheDayInfo.setIsNew(false);
            saveIntoCache(picOfTheDayInfo);
        }
    }

    private PicOfTheDayInfo getCurrentFileInfo() throws Exception {
        // A missing entry yields a fresh PicOfTheDayInfo with guid 0 and both flags false.
        return store.get(STORE_KEY_PIC_OF_THE_DAY_INFO, PicOfTheDayInfo.class, new PicOfTheDayInfo());
    }

    /**
     * Discarded only while the stored guid matches, so a picture with a new guid from the server
     * shows again.
     */
    private boolean isPictureDiscarded(MetadataBasicInfo pictureOfTheDay) throws Exception {
        PicOfTheDayInfo picOfTheDayInfo = getCurrentFileInfo();
        return picOfTheDayInfo != null &&
                picOfTheDayInfo.getGuid() == pictureOfTheDay.getGuid() &&
                picOfTheDayInfo.isDiscarded;
    }


    @Nullable
    private Maybe<MetadataBasicInfo> getPicOfTheDayFromServer() throws Exception {
        JSONObject picOfTheDay = this.picOfTheDaySapiManager.getPicOfTheDay();
        return new MetadataBasicInfoParser().parseMetadataBasicInfo(picOfTheDay);
    }

    private void saveIntoCache(MetadataBasicInfo metadataInfo) throws Exception {
        this.store.put(STORE_KEY_PIC_OF_THE_DAY_ITEM_METADATA_INFO, metadataInfo);
    }

    private void saveIntoCache(PicOfTheDayInfo info) throws Exception {
        this.store.put(STORE_KEY_PIC_OF_THE_DAY_INFO, info);
    }

    /**
     * Saved as a whole object in the Store under its own key, separate from the picture metadata.
     */
    static class PicOfTheDayInfo {

        private long guid;

        private boolean isDiscarded;

        private boolean isNew = false;

        public long getGuid() {
            return guid;
        }

        public void setGuid(long guid) {
            this.guid = guid;
        }

        public boolean isDiscarded() {
            return isDiscarded;
        }

        public void setDiscarded(boolean discarded) {
            isDiscarded = discarded;
        }

        public void setIsNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return isNew;
        }
    }

}
