package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import io.reactivex.Observable;

/**
 * Repository for the forced upload variable.
 */
public class ForcedUploadRepository {

    private static ForcedUploadRepository sInstance;

    private static final String FORCED_UPLOAD_STORE_KEY = "forced_upload_store_key";

    /**
     * Created lazily on first call.
     */
    public static ForcedUploadRepository getInstance() {
        if (sInstance == null) {
            sInstance = new ForcedUploadRepository();
        }
        return sInstance;
    }

    private ForcedUploadRepository() {
        //intentionally left blank
    }

    /**
     * Set whether the upload should be forced.
     *
     * @param forced Forced variable
     */
    public void wasForced(boolean forced) {
        // Written immediately under a fixed key, overwriting any earlier value.
        Controller.getInstance().getStore().put(FORCED_UPLOAD_STORE_KEY, forced);
    }

    /**
     * Get whether the upload should be forced.
     *
     * @return a observable<boolean>, either true or false
     */
    public Observable<Boolean> wasForced() {
        // Falls back to false when the key has never been written.
        return Controller.getInstance().getStore().getObservable(FORCED_UPLOAD_STORE_KEY, Boolean.class, false);
    }
}
