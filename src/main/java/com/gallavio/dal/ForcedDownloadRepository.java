package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import io.reactivex.Observable;

/**
 * Repository for the forced download variable.
 */
public class ForcedDownloadRepository {

    private static ForcedDownloadRepository sInstance;

    private static final String FORCED_DOWNLOAD_STORE_KEY = "forced_download_store_key";

    /**
     * Created lazily on first call.
     */
    public static ForcedDownloadRepository getInstance() {
        if (sInstance == null) {
            sInstance = new ForcedDownloadRepository();
        }
        return sInstance;
    }

    private ForcedDownloadRepository() {
        //intentionally left blank
    }

    /**
     * Set whether the download should be forced.
     *
     * @param forced Forced variable
     */
    public void wasForced(boolean forced) {
        // Written immediately under a fixed key, overwriting any earlier value.
        Controller.getInstance().getStore().put(FORCED_DOWNLOAD_STORE_KEY, forced);
    }

    /**
     * Get whether the download should be forced.
     *
     * @return a observable<boolean>, either true or false
     */
    public Observable<Boolean> wasForced() {
        // Falls back to false when the key has never been written.
        return Controller.getInstance().getStore().getObservable(FORCED_DOWNLOAD_STORE_KEY, Boolean.class, false);
    }
}
