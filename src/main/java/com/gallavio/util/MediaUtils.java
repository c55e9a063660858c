/*
 * Declares the media operations the client relies on: resizing images and making video thumbnails
 * with a ThumbnailCreationInfo, finding DCIM folders and storage cards, querying and updating the
 * media provider, and reading music tags into a MusicContentMetadata. It holds no state and
 * defines no behaviour of its own. Each implementation decides how these operations work and what
 * their boolean results and paths mean.
 */
package com.gallavio.util;

import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.functional.Optional;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Media helpers of the platform: thumbnails, media provider, storage cards, music metadata.
 */
public interface MediaUtils {

    /**
     * The tags of a music file.
     */
    class MusicContentMetadata {
        /**
         * Every tag is held as text, duration and track number included, and all fields are public
         * and can be changed.
         */
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String duration;
        public String trackNumber;
    }

    Dimension getPreferredThumbnailDimension();

    Dimension getPreferredPreviewDimension();

    /**
     * The three overloads take the same source, size and creation info, and add in turn a rotation
     * and then a profile-picture flag.
     */
    boolean resizeImage(String source, int width, int height, ThumbnailCreationInfo thumbnailCreationInfo);

    boolean resizeImage(String source, int newWidth, int newHeight, int actualRotation,
                        ThumbnailCreationInfo thumbnailCreationInfo);

    boolean resizeImage(String source, int width, int height, int actualRotation, boolean isForProfilePicture,
                        ThumbnailCreationInfo thumbnailCreationInfo);

    /**
     * The form without arguments leaves the choice of root paths to the implementation.
     */
    Vector<String> getDCIMDirectoriesPath();

    Vector<String> getDCIMDirectoriesPath(Vector<String> rootPaths);

    Vector<String> getDCIMBuckets();

    String getDCIMDirectoryPath(String rootDir);

    Vector<String> getAllStorageCardsAvailable();

    void deleteMediaItemFromProvider(String path, String mimeType);

    boolean createVideoThumbnail(String source, int width, int height, ThumbnailCreationInfo thumbnailCreationInfo);

    long getVideoDuration(long videoItemId);

    void refreshMediaProvider(String path);

    MusicContentMetadata getMusicMetadata(String fileName);

    String getDCIMBucketWithMostRecentItems();

    boolean itemExists(String path);

    File getCacheDirectory();

    Uri getUriFromFileProvider(File file);

    /**
     * The result is an Optional, so callers have to handle the empty case rather than a null.
     */
    Optional<String> guessRemovableSdCardPath();

    long getMediaItemIdFromProvider(Uri uri, String path);

    String getMediaProviderThumbnailPath(long mediaItemId, Uri thumbnailsProviderUri, String mediaItemIdColumnName,
                                         String thumbPathColumnName);

    String getFilePathFromUri(Uri contentUri);

    Cursor getMediaItemsFromProvider(Uri uri, String orderBy, List<Integer> bucketsIds);

    boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> itemIds);
}
