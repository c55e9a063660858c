/*
 * Gets a label's cover bitmap. When the network is connected, it asks the label service for the
 * label's thumbnails, downloads the larger of the first two and writes it as a JPEG into the cache
 * directory. When offline, it decodes the cached file. Cache files are keyed by label id alone, so
 * each successful online fetch refreshes the copy used offline. Failures are logged or printed and
 * yield null.
 */
package com.gallavio.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import javax.inject.Inject;

/**
 * A provider for label remote bitmaps.
 * Currently this class MUST be used only for retrieving Remote Label cover bitmap
 */
public class LabelRemoteBitmapsProvider {

    private static final String TAG_LOG = "LabelRemoteBitmapsProvider";

    /**
     * Formats the cache file name; for example, label id 42 becomes COVER_42.
     */
    private final String COVER_CACHE_FILE_FORMAT = "COVER_%s";

    private ILabelSapiManager labelSapiManager;

    @Inject
    public LabelRemoteBitmapsProvider(ILabelSapiManager labelSapiManager) {
        this.labelSapiManager = labelSapiManager;
    }

    /**
     * Download (or use the cached version) the label cover image.
     */
    public Bitmap getCoverBitmap(long labelId, String labelLuid){

        // When connected, there is no fallback to the cache: a failed download returns null even
        // if a cached file exists.
        if (PlatformFactory.createNetworkStatus().isConnected()) {
            return getCoverBitmapFromRemote(labelId, labelLuid);
        } else {
            return getCoverBitmapFromCache(labelId);
        }
    }

    private Bitmap getCoverBitmapFromRemote(long labelId, String labelLuid) {
        // The thumbnails are read from the item metadata
        try {
            JSONArray itemMetadataToReturnEncodeArray = new JSONArray();
            // Only the thumbnails field is requested from the item metadata.
            itemMetadataToReturnEncodeArray.put("thumbnails");

            JSONObject object = labelSapiManager.getItemMetadata(labelId, itemMetadataToReturnEncodeArray, labelLuid);

            if (object == null) { // can be null
                Log.error(TAG_LOG, () -> "unable to get item metadata for remote label " + labelLuid);
                return null;
            }

            JSONArray thumbnails = null;
            if (object.has("thumbnails")) { // can be null(not always thumbnails)
                thumbnails = object.getJSONArray("thumbnails");
            }

            // thumbnails stays null when the field is absent; getBigThumbnailUrl then returns
            // null, and so does this method.
            String bigThumbnailUrl = getBigThumbnailUrl(thumbnails);

            if (bigThumbnailUrl != null) {
                final Bitmap bitmap = BitmapUtils.getBitmap(bigThumbnailUrl);
                // Each downloaded bitmap is cached before it is returned, so the offline path can
                // find it later.
                saveToCache(bitmap, labelId);
                return bitmap;
            }
        } catch (Exception e) {
            // Any exception ends here and the method returns null, including a non-numeric
            // thumbnail size or a missing url.
            Log.error(TAG_LOG, "Failed to get album cover", e);
        }
        return null;
    }

    private void saveToCache(Bitmap bitmap, long cloudId) {
        FileOutputStream outStream = null;
        File destinationFile = getCachedCover(cloudId);
        try {
            outStream = new FileOutputStream(destinationFile);
            // Quality 90 on the 0 to 100 JPEG scale. Write failures are printed and swallowed, so
            // the caller still returns the bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.flush();
            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private Bitmap getCoverBitmapFromCache(long cloudId){

        File cacheFile = getCachedCover(cloudId);
        if (cacheFile.exists()){
            return BitmapFactory.decodeFile(cacheFile.getPath());
        } else {
            return null;
        }
    }

    /**
     * This method get big thumbnail from the json array
     *
     * @return big thumbnail url
     */
    private String getBigThumbnailUrl(JSONArray thumbnailsArray) throws JSONException{

        // Only the first two entries are compared. A missing size counts as 0 and a tie keeps the
        // first entry. For example, sizes 200 and 800 select the second url, and a single entry
        // with a non-negative size is chosen.
        if (thumbnailsArray != null && thumbnailsArray.length() > 0){
            int firstSize = Integer.valueOf(thumbnailsArray.getJSONObject(0).optString("size","0"));
            int secondSize = 0;
            if (thumbnailsArray.length() > 1){
                 secondSize = Integer.valueOf(thumbnailsArray.getJSONObject(1).optString("size","0"));
            }
            if (firstSize >=  secondSize) {

                return thumbnailsArray.getJSONObject(0).getString("url");

            } else {
                return thumbnailsArray.getJSONObject(1).getString("url");
            }
        } else {
            return null;
        }
    }

    private String generateCachedUniqueCoverFilename(long cloudId) {
        return String.format(COVER_CACHE_FILE_FORMAT, cloudId);
    }

    private File getCachedCover(long cloudId){
        // saveToCache and getCoverBitmapFromCache both resolve the file here, so they agree on its
        // path.
        File dir = Controller.getInstance().getMediaUtils().getCacheDirectory();
        return new File(dir, generateCachedUniqueCoverFilename(cloudId));
    }
}
