/*
 * Builds image and video thumbnails, finds storage roots and camera folders, and reads from and
 * writes to the platform media store. Images are decoded in two passes (bounds first, then a
 * power-of-two sample). They are then scaled, optionally cropped and rotated, and saved as JPEG
 * files. Storage discovery feeds the DCIM helpers: getAllStorageCardsAvailable yields roots, and
 * getDCIMDirectoriesPath maps each root to a DCIM folder, creating DCIM and a Camera child when
 * missing. The bucket methods then scan those folders. Instance methods work through the one
 * Context given to the constructor, while the static waitForVideoDuration flag is shared by every
 * instance. Two media-store lookups poll with one-second sleeps and so block the calling thread.
 */
package com.gallavio.platform.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.functional.Optional;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Android implementation of the <code>MediaUtils</code> interface
 *
 */
public class AndroidMediaUtils extends BaseMediaUtils {

    private static final String TAG_LOG = "AndroidMediaUtils";

    // legacy storage mount point checked when the mount table cannot be read
    private static final String STORAGE_HTC_INCREDIBLE = "/mnt/emmc";
    /** sub directory of the external storage that may hold the SD card */
    private static final String STORAGE_EXTERNALSD_PATH = "external_sd";

    /**
     * Shared by all instances and starts true; getVideoDuration clears it after a lookup ends with
     * duration 0, and from then on a zero duration returns at once instead of sleeping and
     * retrying, since nothing here sets it back.
     */
    private static boolean waitForVideoDuration = true;

    /**
     * Compared literally: getAudioCover strips it and itemExists requires it as a prefix, so other
     * URI schemes are not handled by either.
     */
    private static final String FILE_PROTOCOL = "file://";

    // the bucket candidates, in order or priority
    private static final String[] DCIM_BUCKET_CANDIDATES = { "Camera", "100MEDIA", "100ANDRO", "100LGDSC" };

    /**
     * Set only by the constructor; most media-store methods check it and throw
     * IllegalStateException when it is null.
     */
    private Context appContext;

    /**
     * Stores the given context as is; every resource, content resolver and file-provider call
     * below goes through it.
     */
    public AndroidMediaUtils(Context context) {
        appContext = context;
    }

    /**
     * getDimensionPixelSize turns the dimension resource into whole pixels for the current display
     * density, so the result differs between screens.
     */
    @Override
    public Dimension getPreferredThumbnailDimension() {
        return new Dimension(appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));
    }

    /**
     * Same conversion as the thumbnail size, but read from the preview dimension resources.
     */
    @Override
    public Dimension getPreferredPreviewDimension() {
        return new Dimension(appContext.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                appContext.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }

    /**
     * Passes rotation 0, which the full overload treats as no rotation because it rotates only for
     * values above zero; the EXIF data is therefore left unchanged.
     */
    @Override
    public boolean resizeImage(String source, int width, int height, ThumbnailCreationInfo thumbnailCreationInfo) {
        /*
         * We are not handling rotation here, so we don't change the EXIF rotation information
         */
        return resizeImage(source, width, height, 0, thumbnailCreationInfo);
    }

    /**
     * Passes isForProfilePicture false, so the scaled image keeps its cover-fitted size and is
     * never center-cropped.
     */
    @Override
    public boolean resizeImage(String source, int newWidth,
                               int newHeight, int actualRotation, ThumbnailCreationInfo thumbnailCreationInfo) {
        return resizeImage(source, newWidth, newHeight, actualRotation, false, thumbnailCreationInfo);
    }

    /**
     * Returns true only when a JPEG was written to thumbnailCreationInfo's path. It returns false
     * when the source cannot be decoded or an IOException occurs. An OutOfMemoryError is rethrown
     * with the source and target sizes in its message.
     */
    @Override
    public boolean resizeImage(String source, int width, int height, int actualRotation,
                               boolean isForProfilePicture, ThumbnailCreationInfo thumbnailCreationInfo) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resizing image " + source + " to destination " + thumbnailCreationInfo.getFilePath() + " with new size " + width + "x" + height);
        }

        // Declared outside the try so that the OutOfMemoryError message can report them; they stay
        // 0 if memory runs out before the bounds pass.
        int originalWidth = 0;
        int originalHeight = 0;
        boolean result = false;

        Bitmap bitmap;
        BitmapFactory.Options opt;
        InputStream is = null;
        try {
            // Both decode passes open their own stream from this adapter, because a stream
            // consumed by the bounds pass cannot be read again.
            FileAdapter originalFile = new FileAdapter(source);
            // decode image size
            opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // allocates no pixels.
            opt.inJustDecodeBounds = true;
            opt.inSampleSize = 1;

            is = originalFile.openInputStream();
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            // The bounds stream is closed at once; the later reassignment of is means only the
            // second stream reaches the finally block.
            is.close();

            // bitmap will be null, since Opts only set w/h
            if (Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "Original image size " + opt.outWidth + "x" + opt.outHeight);
            }

            // Kept for the OutOfMemoryError message; the decoder reports -1 here when the data is
            // not an image, and the second pass then returns null.
            originalWidth = opt.outWidth;
            originalHeight = opt.outHeight;
            int scale = 1;
            boolean needToScale = false;
            // True when the original is smaller than the request on either side.
            if (opt.outWidth < width || opt.outHeight < height) {
                needToScale = true;
            }

            // Doubles the sample only while half of the next size still exceeds the request on
            // both sides, so the decoded image stays larger than requested. Example: 4000x3000 to
            // 400x300 goes 1, 2, 4, 8, then stops because 300 < 187 is false; the decode comes out
            // at 500x375.
            while (height < opt.outHeight / (scale * 2) && width < opt.outWidth / (scale * 2)) {
                // Power of 2 scaling
                scale *= 2;
            }

            // Try to decode with the scaling
            is = originalFile.openInputStream();
            // Second pass: decode the pixels for real, subsampled by the power-of-two scale found
            // above.
            opt.inJustDecodeBounds = false;
            // ARGB_8888 keeps full color and alpha in the decoded bitmap, at four bytes per pixel.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inSampleSize = scale;
            // inPurgeable lets the platform reclaim the decoded pixel memory on versions that
            // honor this flag.
            opt.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();

            // A null bitmap means the data could not be decoded; result then stays false and no
            // file is written.
            if (bitmap != null) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Decoded image size " + bitmap.getWidth() + "x" + bitmap.getHeight() + " (sample size " + scale + ")");
                }

                // resize only when both sides exceed the requested size
                if (bitmap.getHeight() > height && bitmap.getWidth() > width) {
                    // Width that keeps the aspect ratio when the height is set to the requested
                    // one; the next line is the mirror case. Example: 500x375 to 400x300 gives 400
                    // and 300.
                    int newScaledWidth = bitmap.getWidth() * height / bitmap.getHeight();
                    int newScaledHeight = bitmap.getHeight() * width / bitmap.getWidth();

                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "newh/oldh = " + height * 1.0 / bitmap.getHeight()
                            + " neww/oldw " + width * 1.0 / bitmap.getWidth());
                    }

                    // needToScale is used as the filter flag of the scaling
                    Bitmap outBitmap;
                    // Chooses the fit where both sides are at least the request (a cover fit).
                    // Example: decoded 600x375 to 400x300 gives newScaledWidth 480, which is at
                    // least 400, so the output is 480x300.
                    if (newScaledWidth >= width) {
                        outBitmap = Bitmap.createScaledBitmap(bitmap, newScaledWidth, height, needToScale);
                        bitmap.recycle();
                    } else {
                        outBitmap = Bitmap.createScaledBitmap(bitmap, width, newScaledHeight, needToScale);
                        bitmap.recycle();
                    }
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Resized image size " + outBitmap.getWidth() + "x" + outBitmap.getHeight());
                    }
                    // Profile pictures are cut to exactly width by height from the center of the
                    // cover-fitted image; cropImage recycles the uncropped bitmap.
                    if (isForProfilePicture) {
                        outBitmap = cropImage(width, height, outBitmap);
                    }
                    bitmap = outBitmap;
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "picture does not need to be resized");
                    }
                }

                // rotateImage recycles its input and returns a new bitmap, so bitmap must be
                // reassigned.
                if (actualRotation > 0) {
                    bitmap = rotateImage(actualRotation, bitmap);
                }

                // Measured after cropping and rotation, so a 90-degree turn reports swapped sides.
                // Example: 480x300 rotated 90 is recorded as 300x480.
                thumbnailCreationInfo.setAspectRatioInfo(bitmap.getWidth(), bitmap.getHeight());
                // saveToFile writes JPEG at quality 50 and returns false for a null bitmap, an
                // empty path or an IOException.
                result = saveToFile(bitmap, thumbnailCreationInfo.getFilePath());

                if (bitmap != null) {
                    bitmap.recycle();
                }

            }

        } catch (OutOfMemoryError e) {
            // The new error message names both sizes, for example "(4000, 3000) to (400, 300)".
            throw new OutOfMemoryError("Error resizing bitmap from " + imageSizeToString(originalWidth, originalHeight) + " to " + imageSizeToString(width, height));
        } catch (IOException e) {
            // I/O failures are only logged, so the method returns false rather than throwing.
            Log.error(TAG_LOG, "Cannot create image thumbnail", e);
        } finally {
            // In the normal path the second stream was already closed above; this close covers the
            // case where an exception left it open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.error(TAG_LOG, "Cannot close input stream", e);
                }
            }
        }
        return result;
    }

    /**
     * Formats a size as "(w, h)" for the error message in resizeImage.
     */
    private String imageSizeToString(int w, int h) {
        return "(" + w + ", " + h + ")";
    }

    /**
     * Return the path of all the DCIM directories present in the sd card
     *
     * @return a vector of path representing the DCIM directories present in the sd card.
     */
    @Override
    public Vector<String> getDCIMDirectoriesPath() {
        // Finding the DCIM folders may create DCIM and DCIM/Camera under each storage root as a
        // side effect.
        Vector <String> storageDirs = getAllStorageCardsAvailable();
        return getDCIMDirectoriesPath(storageDirs);
    }


    @Override
    public Vector<String> getDCIMBuckets() {
        // Collects the immediate DCIM subdirectories whose names match a candidate, ignoring case.
        // The order follows the roots and then the directory listing, not the candidate priority.
        // The result is empty when no DCIM folder exists.
        Vector<String> dcimBuckets = new Vector<String>();
        String [] dcimCandidates = DCIM_BUCKET_CANDIDATES;

        Vector<String> dcimRoots = getDCIMDirectoriesPath();
        if(dcimRoots == null || dcimRoots.isEmpty()) {
            return dcimBuckets;
        }
        // loop through all DCIM dirs on the device (sd cards)
        for (String dcimRoot : dcimRoots) {
            File currentDir = new File(dcimRoot);
            if( currentDir.isDirectory() ) {
                // The filter matches names only, so regular files named like a candidate pass here
                // and are removed by the isDirectory check below.
                File[] files = currentDir.listFiles( new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        for (String dcimCandidate : dcimCandidates) {
                            if(dcimCandidate.equalsIgnoreCase(filename)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                if(files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            dcimBuckets.add(file.getPath());
                        }
                    }
                }
            }
        }
        return dcimBuckets;
    }

    @Override
    public Vector<String> getDCIMDirectoriesPath(Vector<String> rootPaths) {
        // Roots that are null or empty, do not exist or cannot be listed add nothing. The result
        // can be empty but is never null.
        Vector <String> dcimDirectories = new Vector<String>();

        if (rootPaths != null && rootPaths.size() > 0) {
            for (String path : rootPaths) {
                String dcimFullPath = getDCIMDirectoryPath(path);

                if (StringUtil.isNotNullNorEmpty(dcimFullPath)) {
                    dcimDirectories.add(dcimFullPath);
                }
            }
        }

        // The empty-result logging only tells apart "no roots were given" from "no root yielded a
        // DCIM folder".
        if (dcimDirectories.size() == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                if (rootPaths == null || rootPaths.size() == 0) {
                    Log.debug(TAG_LOG, "DCIM directories not found because root path is empty");
                } else {
                    Log.debug(TAG_LOG, "DCIM directories not found for the given paths");
                }
            }
        }

        return dcimDirectories;
    }

    /**
     * Returns the DCIM path under rootDir, keeping the on-disk spelling of an existing folder;
     * otherwise it creates "DCIM". It returns null when rootDir is null or empty, missing, not a
     * directory, or cannot be listed.
     */
    @Override
    public String getDCIMDirectoryPath(String rootDir) {
        if (StringUtil.isNullOrEmpty(rootDir)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "DCIM directory not found because root path is empty");
            }
            return null;
        }

        String dcimFullPath = null;
        File rootFile = new File(rootDir);
        if (rootFile.exists() && rootFile.isDirectory()) {
            String children[] = rootFile.list();

            if (children != null) {
                // the DCIM directory may not exist yet, in that case it is created below
                for (String child : children) {
                    // The loop does not break, so if both "DCIM" and "dcim" exist the entry listed
                    // last wins.
                    if ("DCIM".equalsIgnoreCase(child)) {
                        dcimFullPath = rootDir + File.separator + child;

                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Found DCIM directory: " + dcimFullPath);
                        }
                    }
                }

                if (dcimFullPath == null) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "DCIM directory was not found, creating it");
                    }

                    // The new folder always uses the upper-case name, and the path is returned
                    // after mkdirs runs.
                    dcimFullPath = rootDir + File.separator + "DCIM";
                    new File(dcimFullPath).mkdirs();
                }

                File camera = new File(dcimFullPath +  File.separator + "Camera");

                // contains is case-sensitive, so a found folder spelled "dcim" gets no Camera
                // child created, while "DCIM" or a newly created folder does.
                if (dcimFullPath.contains("DCIM") && !camera.exists()) {
                    camera.mkdirs();
                }

            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find DCIM directory from " + rootDir);
                }
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find DCIM directory from " + rootDir);
            }
        }

        if (StringUtil.isNullOrEmpty(dcimFullPath) && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "DCIM directory not found from " + rootDir);
        }

        return dcimFullPath;
    }


    /**
     * Returns storage roots with duplicates removed and first-seen order kept. The list is never
     * null. /proc/mounts is opened first on every platform version, so failing to open it leads to
     * the fallback list even where the mount table would not be parsed.
     */
    @Override
    public Vector<String> getAllStorageCardsAvailable() {
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            List<String> dirs = new ArrayList<String>();
            Vector<String> list = null;
            String line;
            // Newer than LOLLIPOP_MR1: the mount table is not parsed, and only the primary
            // external storage plus the guessed volume roots are used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                String dirReaded = Environment.getExternalStorageDirectory().getPath();
                dirs.add(dirReaded);
            } else {
                try {
                    // Reads mount files and assigns the appropriate directories to internal and external storage
                    while ((line = bufReader.readLine()) != null) {
                        // Each mount line reads "device mountpoint fstype options ..."; lines with
                        // neither "vfat" nor "/mnt" are kept only when they mount the primary
                        // external storage.
                        if (!line.contains("vfat") && !line.contains("/mnt")) {
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            tokens.nextToken(); //device
                            String mountpoint = tokens.nextToken(); //mount point
                            if (mountpoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                                dirs.add(mountpoint);
                            }
                            continue;
                        }

                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        tokens.nextToken(); //device
                        String mount = tokens.nextToken(); //mount point
                        // A line mounting the primary external storage is accepted whatever its
                        // device or file system.
                        if (mount.equals(Environment.getExternalStorageDirectory().getPath())) {
                            dirs.add(mount);
                            continue;
                        }

                        // Volume-daemon block devices are kept unless they are secure, asec, obb,
                        // device-mapper or tmpfs mounts. Example: mount "/mnt/media_rw/extSdCard"
                        // is stored as "/storage/extSdCard".
                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")) {
                                // map the raw media mount to its /storage path
                                if (mount.contains("/mnt/media_rw")) {
                                    mount = mount.replace("/mnt/media_rw", "/storage");
                                }
                                dirs.add(mount);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse error stops reading at that line, but the directories gathered
                    // before it are kept.
                    Log.error(TAG_LOG, "error reading mount points", e);
                }
            }

            // Volume roots derived from the app's external files directories are added on every
            // version; addDirectory drops any that repeat a mount point.
            dirs.addAll(guessSdCardPath());

            // converts dirs to the specific class
            list = new Vector<String>(dirs.size());
            for (int i = 0; i < dirs.size(); i++) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "SD compatible storage founded: " + dirs.get(i));
                }
                addDirectory(list, dirs.get(i));
            }

            return list;
        } catch (IOException e) {

            // Fallback when /proc/mounts cannot be opened: it probes only fixed places that exist
            // as directories.
            Vector<String> list = new Vector<String>();

            // check ancient memory place of storage
            File htc = new File(STORAGE_HTC_INCREDIBLE);
            // The legacy mount point in STORAGE_HTC_INCREDIBLE is added only when it exists as a
            // directory.
            if (htc.exists() && htc.isDirectory()) {
                addDirectory(list, STORAGE_HTC_INCREDIBLE);
            }

            // always add the classic Environement.getExternalStorageDir
            File envStorage = Environment.getExternalStorageDirectory();
            if (envStorage.exists() && envStorage.isDirectory()) {
                addDirectory(list, envStorage.getPath());

                // check for external_sd as storage
                File extSd = new File(envStorage, STORAGE_EXTERNALSD_PATH);
                // The external_sd folder is looked for only inside the primary external storage,
                // and only when that storage itself exists.
                if (extSd.exists() && extSd.isDirectory()) {
                    addDirectory(list, extSd.getPath());
                }
            }

            return list;
        } finally {
            // Errors while closing the reader are ignored because the result has already been
            // built.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * Keeps the first occurrence of each path; contains is a linear scan, which is fine for the
     * few storage roots involved.
     */
    private void addDirectory(Vector<String> dirs, String directoryPath) {
        if (!dirs.contains(directoryPath)) {
            dirs.add(directoryPath);
        }
    }

    /**
     * getExternalFilesDirs returns one app-specific directory per volume, of the form
     * volume/Android/data/package/files, and going up four parents yields the volume root.
     * Example: "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0". Null
     * entries, which the call returns for volumes that are not available, are skipped. Any
     * exception ends the loop but keeps the paths found so far.
     */
    private Collection<String> guessSdCardPath() {
        final List<String> rv = new ArrayList<String>(0);
        try {
            for (File f : ContextCompat.getExternalFilesDirs(appContext,null)) {
                if (f != null) {
                    String path = f.getParentFile().getParentFile().getParentFile().getParentFile().getPath();
                    rv.add(path);
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "guessing path of external storages: found " + path);
                    }
                }
            }
        } catch (Exception e){
            Log.info(TAG_LOG,"unable to guess external sd card path.");
        }
        return rv;
    }


    /**
     * Matrix.postRotate takes degrees, and positive values turn the image clockwise on screen. For
     * a nonzero rotation the input is recycled, so callers must use only the returned bitmap.
     */
    private Bitmap rotateImage(int rotation, Bitmap bitmap) {
        if (rotation != 0) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Rotating image of " + rotation);
            }

            // Rotate the image
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(rotation);

            // The filter flag smooths rotations that are not multiples of 90 degrees; the output
            // size grows to hold the rotated bounds.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    rotateMatrix, true);

            bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Cuts a width by height region centered in the bitmap, with offsets clamped at 0. Example:
     * 480x300 to 400x300 gives xOffset 240 - 200 = 40 and yOffset 0. Bitmap.createBitmap throws
     * IllegalArgumentException if the region goes past the source, so the source must be at least
     * that large.
     */
    private Bitmap cropImage(int width, int height, Bitmap bitmap) {
        int xOffset = bitmap.getWidth() / 2 - width / 2;
        int yOffset = bitmap.getHeight() / 2 - height / 2;
        if (xOffset < 0) {
            xOffset = 0;
        }
        if (yOffset < 0) {
            yOffset = 0;
        }

        Bitmap cropped;

        cropped = Bitmap.createBitmap(bitmap, xOffset, yOffset, width, height);

        // The source is recycled, so only the cropped bitmap may be used after this call.
        bitmap.recycle();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Cropped image size " + cropped.getWidth() + "x" + cropped.getHeight());
        }
        return cropped;
    }

    /**
     * Search image or video media provider id
     *
     * @param uri  type file uri of media provider
     * @param path the string path like /mnt/sdcard/xxxx.jpg (or .3gp for videos)
     * @return image/video id
     */
    public long getMediaItemIdFromProvider(Uri uri, String path) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getMediaItemIdFromProvider: " + path);
        }
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        // the media provider may not have indexed the item yet, so retry a few times
        long id = -1;
        // Up to six queries, with a one-second sleep after each miss, including the last one, so a
        // missing item blocks for about six seconds. An interrupt is swallowed, which clears the
        // thread's interrupt status, and the loop goes on.
        int tries = 6;

        for (int i = 0; i < tries; ++i) {
            id = readItemIdFromMediaProvider(uri, appContext, path);

            if (-1 != id) {
                // found id, it means readItemIdFromMediaProvider was succeful
                break;
            }
            // id not found, waiting some time
            Log.debug(TAG_LOG, "Waiting some seconds, id was not found");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {

            }

        }
        // here id is valid or -1
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Found id " + id + " for file " + path);
        }
        return id;
    }

    /**
     * Returns the stored thumbnail path for a media id only if that file still exists on disk. It
     * returns null for a null URI, no matching row, or a stale path. The cursor is always closed
     * in finally.
     */
    public String getMediaProviderThumbnailPath(long mediaItemId,
                                                Uri thumbnailsProviderUri,
                                                String mediaItemIdColumnName,
                                                String thumbPathColumnName) {
        Cursor cursor = null;
        try {
            if (thumbnailsProviderUri == null) {
                Log.debug(TAG_LOG, "thumbnailsProviderUri is null");
                return null;
            }
            // The column names and the numeric id are joined into the selection, for example
            // "video_id=42"; only the path column is projected, so column 0 holds it.
            cursor = appContext.getContentResolver().query(thumbnailsProviderUri,
                    new String[]{thumbPathColumnName}, mediaItemIdColumnName + "=" + mediaItemId,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String thumbPath = cursor.getString(0); // get 0 column, path actually

                // Sometimes these darn thumbnails providers returns a path that no longer exists...
                // Due to that, we have to check if the thumb path really exists
                File thumbFile = new File(thumbPath);
                if (thumbFile.exists()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found thumbnail from media provider: " + thumbPath);
                    }
                    return thumbPath;
                }
            }

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Connot find thumbnail from media provider");
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes rows whose data path equals path exactly, in the table chosen by the mime prefix; an
     * unsupported mime type only logs and deletes nothing.
     */
    @Override
    public void deleteMediaItemFromProvider(String path, String mimeType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteMediaItemFromProvider: " + path);
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        Uri uri = getProviderUriFromMimeType(mimeType);

        if (uri != null) {
            int count = appContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Items deleted from media provider: " + count);
            }
        }
    }

    /**
     * Returns false when no frame could be produced; otherwise it records the frame's aspect and
     * returns saveToFile's result.
     */
    @Override
    public boolean createVideoThumbnail(String source, int width, int height,
            ThumbnailCreationInfo thumbnailCreationInfo) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG,
                    "Creating frame from video " + source
                            + " to destionation "
                            + thumbnailCreationInfo.getFilePath()
                            + " with new size " + width + "x" + height);
        }
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        // getVideoThumbnail may fall back to the media-store id lookup, which can block for
        // several seconds.
        Bitmap bitmap = getVideoThumbnail(appContext, source, width, height);

        if (bitmap != null) {
            thumbnailCreationInfo.setAspectRatioInfo(bitmap.getWidth(),
                    bitmap.getHeight());

            return saveToFile(bitmap, thumbnailCreationInfo.getFilePath());
        } else {
            return false;
        }
    }

    /**
     * Returns the duration stored in the video table for the id, in milliseconds as the platform
     * defines it, or 0. It makes up to three queries. It stops on a null cursor, no row, a
     * positive value, or when waiting is off. A final 0 turns off waiting for every later call.
     */
    @Override
    public long getVideoDuration(long videoItemId) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getVideoDuration for item " + videoItemId);
        }
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }
        long duration = 0;

        // i runs from 1 to 3; it is used only in the trace message.
        for (int i = 1; i < 4; i++) {
            String[] columns = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION };

            // Targets the single row, for example ".../video/media/42", so no selection is needed.
            Uri newVideoUri = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String
                            .valueOf(videoItemId));

            Cursor cur = null;
            try {
                cur = appContext.getContentResolver().query(newVideoUri, columns, null,
                        null, null);
                if (cur == null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Null cursor for gived id");
                    }
                    break;
                } else if (cur.getCount() == 0) {
                    // Closed early on this path; the finally block checks isClosed so it does not
                    // close the cursor again.
                    cur.close();
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "No items for given id");
                    }
                    break;
                } else {
                    // videoId exists on provider, read his duration
                    cur.moveToFirst();
                    int columnIndex = cur
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

                    String videoUri = newVideoUri.toString();

                    duration = cur.getLong(columnIndex);
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found duration for video " + videoUri + ": "
                                + duration);
                    }

                    // the duration may not be known yet: if it is 0, retry in a bit
                    if (duration > 0) {
                        break;
                    } else if (waitForVideoDuration) {
                        // add a bit of time
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG,
                                    "Waiting some time before a new recalculation of video duration "
                                            + i);
                        }
                    } else {
                        break;
                    }
                }
            } finally {
                if ((cur != null) && !cur.isClosed()) {
                    cur.close();
                }
            }

        }
        if (duration == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,
                        "Cannot get videos duration, avoid multiple queries");
            }
            // Clearing the static flag makes later zero-duration lookups, in any instance, return
            // after one query.
            waitForVideoDuration = false;
        }
        return duration;
    }

    /**
     * Returns true once compress has been called without an IOException. It returns false for a
     * null bitmap, an empty file name, or an I/O error. The file is written through FileAdapter.
     */
    private boolean saveToFile(Bitmap bm, String fileName) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveToFile: " + fileName);
        }

        if (bm == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null source bitmap");
            }
            return false;
        }
        if (TextUtils.isEmpty(fileName)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null destination file");
            }
            return false;
        }
        OutputStream outStream = null;

        try {
            FileAdapter file = new FileAdapter(fileName);
            outStream = file.openOutputStream();

            // JPEG quality is on a 0 to 100 scale, and JPEG has no alpha channel, so transparent
            // pixels are flattened.
            bm.compress(Bitmap.CompressFormat.JPEG, 50, outStream);

            return true;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot save file", e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.error(TAG_LOG, "Cannot close output stream", e);
                }
            }
        }
        return false;
    }


    /**
     * Connects to the media scanner, waits a fixed 200 ms, and requests a scan only if the
     * connection is up by then. Otherwise nothing is scanned and no error is logged. The
     * connection is always disconnected in finally.
     */
    public void refreshMediaProvider(Context context, final String path) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMediaProvider: " + path);
        }

        MediaScannerConnection msc = null;

        try {
            msc = new MediaScannerConnection(context, null);
            // connect is asynchronous and no connection client is given, which is why a fixed
            // sleep precedes the isConnected check.
            msc.connect();

            // wait to connect msc...
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                
            }

            if (msc.isConnected()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Requesting scan for file " + path);
                }
                msc.scanFile(path, null);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot to scan file", e);
        } finally {
            if (msc != null) {
                msc.disconnect();
            }
        }
    }

    @Override
    public void refreshMediaProvider(String path) {
        // Uses the context given to the constructor.
        refreshMediaProvider(appContext, path);
    }

    /**
     * Returns the _ID of the first row whose data path equals path exactly, or -1 when the cursor
     * is null or empty. The path is passed as a bound argument, so characters in it are not
     * treated as SQL.
     */
    private long readItemIdFromMediaProvider(Uri uri, Context context, String path) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "readItemIdFromMediaProvider: " + path);
        }

        String[] columns = { MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA };

        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] whereArgs = { path };

        Cursor cur = context.getContentResolver().query(uri, columns, where,
                whereArgs, null);

        if (cur == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Null cursor for file " + path);
            }
            return -1;
        } else {
            long id = -1;
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int columnIndex = cur
                        .getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

                id = cur.getLong(columnIndex);
            }

            cur.close();
            return id;
        }
    }

    /**
     * Same query with no bucket filter; the caller must close the returned cursor.
     */
    public Cursor getAllMediaItemsFromProvider(Uri uri, String orderBy) {
        return getMediaItemsFromProvider(uri, orderBy, null);
    }

    /**
     * Returns a cursor with _ID and data path, sorted by orderBy, which the caller owns and must
     * close. It returns null when the storage permission is missing, and throws when there is no
     * context.
     */
    public Cursor getMediaItemsFromProvider(Uri uri, String orderBy, List<Integer> bucketsIds) {
        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        if(!Permissions.Check.from(appContext).isStoragePermissionGranted()){
            Log.error(TAG_LOG, () -> "Unable to get media item from provider: storage permission not granted");
            return null;
        }

        String[] columns = { MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA };

        String where = null;

        // A null list means no filter. Example: buckets [12, 34] give the selection "bucket_id IN
        // (12,34)", built from integers so nothing needs escaping.
        if (null != bucketsIds) {
            where = MediaStore.Images.ImageColumns.BUCKET_ID + " IN (";
            List<String> bucketsString = new ArrayList<String>();

            for (Integer b : bucketsIds) {
                bucketsString.add(String.valueOf(b));
            }

            where += StringUtil.join(bucketsString, ",") + ")";
        }

        return appContext.getContentResolver().query(uri, columns, where, null,
                orderBy);
    }

    /**
     * Picks the external images, video or audio table from the mime prefix, which is compared
     * case-sensitively. Any other type is logged and returns null, which callers use as "do
     * nothing".
     */
    private Uri getProviderUriFromMimeType(String mimeType) {

        if (mimeType.startsWith("image/")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video/")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio/")) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        Log.error(TAG_LOG, "Unsupported mimeType: " + mimeType);
        return null;
    }


    /**
     * Return {@link BitmapDrawable} original content is exist and not recycled.
     * @param drawable instance of BitmapDrawable
     * @return true if it is ok to use original BitmapDrawable
     */
    public static boolean isRecyclable(final BitmapDrawable drawable) {
        // True when the drawable still holds a bitmap that has not been recycled, so it can still
        // be drawn.
        return drawable.getBitmap() != null && !drawable.getBitmap().isRecycled();
    }

    /**
     * Looks up the album id of the audio row matching path, then decodes that album's artwork. It
     * returns null for an empty path, no matching row, or missing artwork, and every Throwable is
     * caught and logged.
     */
    public Bitmap getAudioCover(String path) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Searching album cover for file " + path);
        }

        if (StringUtil.isNullOrEmpty(path)) {
            return null;
        }

        try {
            path = path.contains(FILE_PROTOCOL) ? path.replace(FILE_PROTOCOL,"") : path;
            int albumId = -1;

            ContentResolver contentResolver = appContext.getContentResolver();

            // The path is passed to LIKE, so any "%" or "_" in it acts as a wildcard.
            String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            String[] selectionArgs = {path};
            String[] cursor_cols = { MediaStore.Audio.Media.ALBUM_ID };
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor_cols, selection, selectionArgs, null);

            if(cursor.moveToFirst())
            {
                albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            }
            cursor.close();

            if (albumId == -1) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "No cover art matches album");
                }
                return null;
            }

            // Album art is addressed by appending the album id, for example
            // ".../audio/albumart/7".
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
            try (InputStream in = contentResolver.openInputStream(uri)) {
                // The stream constructor decodes at once; its bitmap is null when the data cannot
                // be decoded.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(in);
                return bitmapDrawable.getBitmap();
            } catch (IOException ex) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find cover for album: " + albumId);
                }
                return null;
            }

        } catch (Throwable t) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Failure while trying to display cover art");
            }
        }
        return null;
    }

    /**
     * Try to create a Drawable from a ThumbnailsProvider.ThumbnailInfo object
     * @param context The context
     * @param thumbnailInfo The ThumbnailInfo
     * @return The created Drawable
     *
     */
    public static Drawable getDrawableFromThumbnailInfo(Context context,
            ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        // Prefers the preview path and falls back to the thumbnail path; if decodeFile fails, the
        // drawable holds a null bitmap.
        String pathSuggested = thumbnailInfo.previewPath != null ? thumbnailInfo.previewPath : thumbnailInfo.thumbnailPath;

        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(pathSuggested));
    }

    /**
     * Bounds-only decode that returns (width, height) without loading pixels; the decoder sets
     * both to -1 when the file cannot be read as an image.
     */
    private static Pair<Integer, Integer> extractImageSize( String filePath ){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * Integer ratios of actual to maximum size, keeping the smaller one and never going below 1.
     * Example: 4000x3000 with max 1000x750 gives min(4, 4) = 4. The decoder itself rounds the
     * sample down to a power of two.
     */
    private static int computeMaximumInSize(int actualWidth, int actualHeight, int maxWidth, int maxHeight) {
        int heightNeededSize = actualHeight / maxHeight;
        int widthNeededSize  = actualWidth / maxWidth;

        int mostRestrictiveInSize = Math.min(widthNeededSize, heightNeededSize);
        return Math.max(1, mostRestrictiveInSize );
    }

    /**
     * Cuts a centered region from the image file and decodes only that region. If region decoding
     * throws, it decodes the whole file instead, uncropped but with the same sample size.
     */
    public static Bitmap loadToCroppedAspectRatio(final String filePath, final float aspectRatio ) {
        Pair<Integer, Integer> dimension = extractImageSize(filePath);
        int width = dimension.getLeft();
        int height = dimension.getRight();
        int newW = width;
        int newH = height;
        float left = 0;
        float top = 0;
        float right = (float) width;
        float bottom = (float) height;
        float ratio = (float) width / (float) height;

        // Wider than the target: the width is narrowed and split evenly. Example: 4000x3000 with
        // aspect 1.0 gives newW 3000, cx 500, and the region 500,0 to 3500,3000.
        if (ratio > aspectRatio) {
            newW = Math.round(aspectRatio * (float) newH);
            float cx = ((float) width - (float) newW) * 0.5F;
            left += cx;
            right -= cx;
        } else if (ratio < 1.0F / aspectRatio) {
            newH = Math.round(aspectRatio * (float) newW);
            float cy = ((float) height - (float) newH) * 0.5F;
            top += cy;
            bottom -= cy;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample compares the full size with the crop size; in the traces above it is min(1,
        // 1) = 1.
        options.inSampleSize = computeMaximumInSize(width, height, newW, newH);

        try {
            Bitmap bitmap;
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
            try {
                bitmap = decoder.decodeRegion(new Rect((int) left, (int) top, (int) right, (int) bottom), options);
            } finally {
                // The region decoder is released in every case, including when decodeRegion
                // throws.
                decoder.recycle();
            }
            return bitmap;
        } catch ( Exception e ){
            Log.error(TAG_LOG, () -> "Something went wrong in bitmap decoding. Using the original bitmap.", e);
            return BitmapFactory.decodeFile(filePath, options);
        }
    }

    /**
     * Genre comes from membership queries. Title, artist, album, duration and track come from the
     * first audio row whose path matches fileName by LIKE. Values "<unknown>" and "0" become null.
     * When no row matches, only the title, taken from the file name, and the genre are set.
     * Returns null for an empty name.
     */
    @Override
    public MediaUtils.MusicContentMetadata getMusicMetadata(String fileName) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Searching music metadata of file " + fileName);
        }

        if (StringUtil.isNullOrEmpty(fileName)) {
            return null;
        }
        // Loads the full id-to-name genre table; getGenreFromFileName then makes one query per
        // genre.
        HashMap<String, String> genreMap = getGenreMap();
        MusicContentMetadata musicMetadata = new MusicContentMetadata();
        musicMetadata.genre = getGenreFromFileName(fileName, genreMap);

        // getContentUriForPath chooses the internal or external audio table from where the path
        // lies.
        Uri allSongsUri = MediaStore.Audio.Media.getContentUriForPath(fileName);

        String[] cursor_cols = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TRACK
        };
        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] selectionArgs = {fileName};
        Cursor cursor = appContext.getContentResolver().query(allSongsUri,cursor_cols, selection, selectionArgs, null);

        boolean foundQueriedSong = false;

        if (null != cursor && cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int trackNumberColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);

            musicMetadata.title = removeUnknownString(cursor.getString(titleColumn));
            musicMetadata.artist = removeUnknownString(cursor.getString(artistColumn));
            musicMetadata.album = removeUnknownString(cursor.getString(albumColumn));
            musicMetadata.duration = removeUnknownString(cursor.getString(durationColumn));
            String trackNumber = cursor.getString(trackNumberColumn);

            // On API 10 and later, a track number read from the file's own metadata overrides the
            // database value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                trackNumber = loadTrackFromRetriever(fileName, trackNumber);
            }

            // Example: "3/12" is cut to "3", and a database "0" becomes null before normalizing.
            musicMetadata.trackNumber = standardTrackNumber(removeUnknownString(trackNumber));
            foundQueriedSong = true;
        }
        if (!foundQueriedSong) {
            // Fallback title: the text between the last '/' and the last '.', for example
            // "/music/song.mp3" gives "song".
            musicMetadata.title = getBasename(fileName);
        }
        // The cursor is closed on both paths once the values have been copied out.
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Metadata of the file " +musicMetadata.title+ ": " + musicMetadata.album +
                    ", " + musicMetadata.artist + ", " + musicMetadata.duration + ", "+ musicMetadata.trackNumber + ", " + musicMetadata.genre);
        }
        return musicMetadata;
    }

    /**
     * Returns the file's track tag when the retriever has one, and otherwise the given fallback.
     * Any Throwable while reading also leaves the fallback, and the retriever is released in
     * finally.
     */
    private String loadTrackFromRetriever(String fileName, String trackNumber) {
        MediaMetadataRetriever mediaMetadata = null;
        try {
            mediaMetadata = new MediaMetadataRetriever();
            mediaMetadata.setDataSource(fileName);
            if (null != mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)) {
                trackNumber = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            }

        } catch (Throwable t) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find metadata from file: " + fileName);
            }
        } finally {
            if (mediaMetadata != null) {
                try {
                    mediaMetadata.release();
                } catch (IOException ignored) {
                }
            }
        }
        return trackNumber;
    }

    /**
     * Maps the placeholders "<unknown>" and "0" to null; null passes through as null and every
     * other string is returned as is.
     */
    private String removeUnknownString(String metadataString) {
        return !"<unknown>".equals(metadataString) && !"0".equals(metadataString) ? metadataString : null;
    }

    /**
     * Returns null for null or empty input, and the part before the first '/' or '\\' when one is
     * present. Otherwise the loop moves past characters up to and including the first '0', and if
     * that '0' is not the last character, returns what follows. Examples: "05" gives "5", "10"
     * stays "10", and "7" stays "7".
     */
    private String standardTrackNumber(String trackNumber) {

        if (null == trackNumber || trackNumber.equals("")) {
            return null;
        } else if (trackNumber.contains("/")) {
            int indexOfScore = trackNumber.indexOf("/");
            return trackNumber.substring(0, indexOfScore);
        } else if (trackNumber.contains("\\")) {
            int indexOfScore = trackNumber.indexOf("\\");
            return trackNumber.substring(0, indexOfScore);
        } else {
            int startingIndex = 0;
            boolean exit = true;
            do {
                if (trackNumber.charAt(startingIndex) == '0') {
                    exit = false;
                }
                startingIndex++;
            } while (startingIndex < trackNumber.length() && exit);

            if(startingIndex != trackNumber.length()) {
                trackNumber = trackNumber.substring(startingIndex);
            }

            return trackNumber;
        }
    }

    /**
     * Returns the name of the first genre whose members table has a row matching fileName by LIKE,
     * or null. HashMap iteration order is not defined, so for a file in several genres the one
     * chosen is not fixed.
     */
    private String getGenreFromFileName(String fileName, HashMap<String, String> genreMap) {

        String genreName = null;
        Cursor cursor = null;

        for(String genreId : genreMap.keySet()) {

            Uri uri = makeGenreUri(genreId);

            String[] cursor_cols = {
                    MediaStore.Audio.Media.DATA
            };
            String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            String[] selectionArgs = {fileName};
            cursor = appContext.getContentResolver().query(uri,cursor_cols, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount()!=0) {
                String id = new String();
                genreName = genreMap.get(genreId);
                break;
            }
            if(null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Closes the cursor left open by the break on a match; on the no-match path the last
        // cursor is already closed, which isClosed guards against.
        if(null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        return genreName;
    }

    /**
     * Builds the members table of one genre, for example ".../audio/genres/5/members".
     */
    private Uri makeGenreUri(String genreId) {
        Uri uri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString()
                + "/" + genreId + "/members");
        return uri;
    }

    /**
     * Maps genre id to genre name; indexes 0 and 1 follow the projection order. Returns an empty
     * map when the cursor is null or has no rows.
     */
    private HashMap<String,String> getGenreMap() {
        String[] cursor_cols = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };

        HashMap<String, String> genreIdMap = new HashMap<String, String>();

        Cursor cursor = appContext.getContentResolver().query
                (MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cursor_cols, null, null, null);

        if (null != cursor && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                String genreType = cursor.getString(1);
                genreIdMap.put(id, genreType);
            } while (cursor.moveToNext());
        }
        if(null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        return genreIdMap;
    }

    /**
     * Takes the text between the last '/' and the last '.'; for "a/b/track.ogg" it gives "track".
     */
    private String getBasename(String fileName) {
        return fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
    }

    /**
     * Look through DCIM directories in order to find the one where the most recent item was put.
     *
     * @return the path of the DCIM directory with most recent items
     */
    @Override
    public String getDCIMBucketWithMostRecentItems() {

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Searching most recent DCIM bucket directory");
        }

        String dcimDirWithMostRecentItems = null;
        // Long.MIN_VALUE as the start value lets any real timestamp from the first root win.
        long mostRecentDate = Long.MIN_VALUE;
        String [] dcimCandidates = DCIM_BUCKET_CANDIDATES;

        Vector<String> dcimRoots = getDCIMDirectoriesPath();
        if(dcimRoots == null || dcimRoots.isEmpty()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find any DCIM directory");
            }
            return null;
        }
        // loop through all DCIM dirs on the device (sd cards)
        for (String dcimRoot : dcimRoots) {
            // Children of this DCIM root named like a bucket candidate, ignoring case; regular
            // files can match too.
            File[] dcimRootSubDirs = new File(dcimRoot).listFiles(new java.io.FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    for (String dcimCandidate : dcimCandidates) {
                        if(dcimCandidate.equalsIgnoreCase(filename)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // the candidates are checked first, then all the sub directories;
            // in the case there is not such directory, it creates it
            File[] allSubDirs = new File(dcimRoot).listFiles(new java.io.FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (!filename.startsWith(".")) ; // skip hidden entries
                }
            });
            // getDirectoryWithMostRecentItems returns null only for a null or empty array, so all
            // non-hidden entries are tried only when no candidate name exists.
            File dirWithMostRecentItems = getDirectoryWithMostRecentItems(dcimRootSubDirs);
            if(dirWithMostRecentItems == null) {
                // in the case candidates returned NULL, take a look between all subdirs
                dirWithMostRecentItems = getDirectoryWithMostRecentItems(allSubDirs);
            }
            if (dirWithMostRecentItems != null) {
                // Roots are compared by the chosen folder's own lastModified, not by the newest
                // child time that picked it within the root.
                long currentMostRecentDate = dirWithMostRecentItems.lastModified();

                if (currentMostRecentDate > mostRecentDate) {
                    mostRecentDate = currentMostRecentDate;
                    // Rebuilt from the root and the folder name, for example ".../DCIM" +
                    // "/Camera".
                    dcimDirWithMostRecentItems = dcimRoot + File.separator + dirWithMostRecentItems.getName();
                }
            }
            else {
                // still null? Create a directory with first candidate name ({@link DCIM_BUCKET_CANDIDATES[0]})
                dcimDirWithMostRecentItems = dcimRoot + File.separator + dcimCandidates[0];
                File createCandidateDir = new File(dcimDirWithMostRecentItems );
                // mkdir creates only the last path component, so it relies on the DCIM root
                // existing.
                if(createCandidateDir.mkdir()) {
                    //succeeded during creation
                    Log.info(TAG_LOG, "Could not find any DCIM bucket: created a new one at path " + dcimDirWithMostRecentItems );
                }
                else {
                    //failure during creation: fall back to the DCIM root
                    Log.error(TAG_LOG, "Could not find any DCIM bucket: pictures and videos may not work properly");
                    dcimDirWithMostRecentItems = dcimRoot;
                }
            }
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "DCIM bucket with most recent items is: "
                    + dcimDirWithMostRecentItems);
        }
        return dcimDirWithMostRecentItems;
    }

    /**
     * Returns the entry with the greatest getDirectoryLastModifiedDate; on equal values the
     * earlier entry is kept because the comparison is strict. Returns null for a null or empty
     * array.
     */
    private File getDirectoryWithMostRecentItems(File[] subDirs) {
        File dirWithMostRecentItems = null;
        if( subDirs != null ) {
            long mostRecentDate = Long.MIN_VALUE;

            for (File f : subDirs) {
                long dirLastModified = getDirectoryLastModifiedDate(f);

                if (dirLastModified > mostRecentDate) {
                    mostRecentDate = dirLastModified;
                    dirWithMostRecentItems = f;
                }
            }
        }
        return dirWithMostRecentItems;
    }

    /**
     * Newest lastModified among the direct children, without looking deeper. An empty directory,
     * or a plain file (for which listFiles returns null), reports its own time. Example: children
     * at 100 and 250 give 250.
     */
    private long getDirectoryLastModifiedDate(File dir){
        File[] listFiles = dir.listFiles();
        long res = Long.MIN_VALUE;
        if(listFiles==null || listFiles.length==0){
            res = dir.lastModified();
        } else {
            for (File file : listFiles) {
                long dirLastModified = file!=null?file.lastModified():Long.MIN_VALUE;
                if(dirLastModified>res)
                    res = dirLastModified;
            }
        }
        return res;
    }

    @Override
    public boolean itemExists(String path) {
        if(StringUtil.isNullOrEmpty(path)) {
            return false;
        }

        if(path.startsWith(FILE_PROTOCOL)) {
            String filePath = path.substring(FILE_PROTOCOL.length());
            File f = new File(filePath);
            return f.exists() && f.isDirectory() == false;
        }
        return false;
    }

    /*
     * A quick and dirty utility method returning the real path (as a String) of a file given its uri
     * This params takes the uri of a local file system object and returns an String representing the path.
     *
     * @param contentUri the uri of the desired file
     * @return the path of the given file.
     */
    public String getFilePathFromUri(@NonNull Uri contentUri) {
        try {
            // Without a context no query can run, so null is returned, as for every failure in
            // this method.
            if (appContext == null){
                return null;
            }

            //in case this is a file URI, just return the absolute path of its file
            if("file".equals(contentUri.getScheme())){
                // A file URI already carries the path, so no query is needed.
                return new File(contentUri.getPath()).getAbsolutePath();
            }else if (contentUri.getPath().contains("vcard")){
                // For paths containing "vcard", a File is built from the whole URI string rather
                // than its path, and that File's absolute form is returned.
                return new File(contentUri.toString()).getAbsolutePath();
            }

            Cursor cursor = null;
            String res = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                // The projection is null, so all columns come back and the data column is found by
                // name. A provider without that column makes the index -1, and the result stays
                // null.
                cursor = appContext.getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(proj[0]);
                    if (column_index != -1)
                        res = cursor.getString(column_index);
                }
            } catch (Exception e) {
                Log.error(TAG_LOG,"unable to get cursor while trying to query uri and get file path. Uri is " + contentUri,e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return res;
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Multiplies by density and truncates. Example: density 2.0 turns 10 dip into 20 px, and
     * density 1.5 turns 3 dip into 4 px (4.5 cut down).
     */
    public int dipToPx(int dip) {
        return (int) (dip * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Divides by density and rounds by adding 0.5 before truncating. Example: 45 px at density 2.0
     * gives 22.5 + 0.5, which is 23 dip.
     */
    public int pxToDip(int px) {
        return (int) (px / appContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Asks for the micro kind unless both sides exceed 96, in which case the larger mini kind is
     * used. It tries to extract a frame from the file first and falls back to the media store's
     * stored thumbnail, which needs the polling id lookup. The result is then resized keeping the
     * aspect ratio.
     */
    private Bitmap getVideoThumbnail(Context context, String videoPath, int width, int height) {

        int kind = MediaStore.Video.Thumbnails.MICRO_KIND;
        if (width > 96 && height > 96) {
            kind = MediaStore.Video.Thumbnails.MINI_KIND;
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Try to obtain a video thumbnail with newer API 8 way for file " + videoPath);
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);

        if (bitmap == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot create video thumbnail, back to previous way");
            }
            return getVideoThumbnailFromMediaStore(context, videoPath, width, height);
        } else {
            return resizeVideoThumbnail(bitmap, width, height);
        }
    }

    /**
     * Returns null when the video has no media-store id after polling, or when the store has no
     * thumbnail for it; otherwise it returns the thumbnail resized to fit.
     */
    private Bitmap getVideoThumbnailFromMediaStore(Context context, String videoPath, int width, int height) {

        Log.debug(TAG_LOG,"Requiring id for video thumbnail " + videoPath);
        long videoId = getMediaItemIdFromProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoPath);

        if (-1 == videoId) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find id for file " + videoPath);
            }
            return null;
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Video Media Provider id is " + videoId);
        }

        // The images thumbnail kind constants are used to request a video thumbnail; the same size
        // threshold of 96 as above applies.
        int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
        if (width > 96 && height > 96) {
            kind = MediaStore.Images.Thumbnails.MINI_KIND;
        }

        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, kind, null);

        if (bitmap == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Invalid video bitmap, it's null");
            }
            return bitmap;
        } else {
            return resizeVideoThumbnail(bitmap, width, height);
        }
    }

    /**
     * Sets the longer side to its requested size and scales the other to match. Example: 512x384
     * to 320x240 gives 320x240, and 384x512 gives 180x240. A square source takes the second
     * branch, so 100x100 becomes 240x240. Any exception is logged and null returned.
     */
    private Bitmap resizeVideoThumbnail(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        Bitmap bitmapToReturn = null;
        int newH = height;
        int newW = width;

        try {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                newH = bitmap.getHeight() * newW / bitmap.getWidth();
            } else {
                newW = bitmap.getWidth() * newH / bitmap.getHeight();
            }
            bitmapToReturn = Bitmap.createScaledBitmap(bitmap, newW, newH, true);

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot resize bitmap to new size " + newW + "x" + newH, ex);
        }

        return bitmapToReturn;
    }

    /**
     * Stretches to exactly width by height without keeping the aspect ratio; it returns null for a
     * null input or when scaling throws.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        Bitmap bitmapToReturn = null;

        try {
            bitmapToReturn = Bitmap.createScaledBitmap(bitmap, width, height, true);

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot resize bitmap to new size " + width + "x" + height, ex);
        }

        return bitmapToReturn;
    }


    /**
     * Bounds pass, then a power-of-two subsampled decode, then an aspect-preserving fit to the
     * request. Returns null when the file cannot be decoded or memory runs out.
     */
    public Bitmap getScaledImageBitmap(int reqWidth, int reqHeight, String imagePath) {

        try{
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap scaledSampled = BitmapFactory.decodeFile(imagePath, options);
            if (scaledSampled != null) {
                return scaleBitmap(scaledSampled, reqWidth, reqHeight);
            } else {
                return null;
            }
        }catch (OutOfMemoryError e){
            Log.error(TAG_LOG,()->"Cannot scale bitmap",e);
            return null;
        }
    }

    /**
     * Same fit as resizeVideoThumbnail. Example: 500x375 to 400x300 gives a height of 375 * 400 /
     * 500 = 300, so 400x300.
     */
    private Bitmap scaleBitmap(Bitmap scaledSampled, int reqWidth, int reqHeight) {
        int newW = reqWidth;
        int newH = reqHeight;

        if (scaledSampled.getWidth() > scaledSampled.getHeight()) {
            newH = scaledSampled.getHeight() * newW / scaledSampled.getWidth();
        } else {
            newW = scaledSampled.getWidth() * newH / scaledSampled.getHeight();
        }

        return Bitmap.createScaledBitmap(scaledSampled, newW, newH, true);
    }

    /**
     * Largest power of two for which the halved size still meets the request on both sides, using
     * >= where resizeImage uses a strict comparison. Example: 4000x3000 to 400x300 goes 2, 4, 8
     * and stops because 250 < 400, giving 8 and a 500x375 decode.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((width / inSampleSize / 2 >= reqWidth) &&
                (height / inSampleSize / 2 >= reqHeight)) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * This method uses Android {@link FaceDetector} to count the faces in a photo.
     * @param imageLocation where the photo is in.
     * @return the number of faces found, or -1 if the image could not be checked.
     */
    public static int countFaces(final String imageLocation){
        try{
            BitmapFactory.Options opt=new BitmapFactory.Options();
            // FaceDetector works only on RGB_565 bitmaps, so the file is decoded straight into
            // that format.
            opt.inPreferredConfig=Bitmap.Config.RGB_565;
            String bitmapURI = StringUtil.removeProtocolFromUrl(imageLocation);
            // Whole megabytes by integer division, so the test is true only from 1 MiB up.
            // Example: a 900 KB file gives 0 and is checked, while a 1.2 MB file gives 1 and is
            // skipped with -1.
            long fileSizeInMegs = new File(bitmapURI).length()/(1024*1024);
            if(fileSizeInMegs>0.7){
                //skipping to avoid OutOfMemory
                Log.trace(TAG_LOG,()->"Skipping face recognition on large file to avoid memory issue");
                return -1;
            }

            Bitmap rowBitmap = BitmapFactory.decodeFile(bitmapURI, opt);

            if (rowBitmap == null) {
                return -1;
            }

            // the face detector needs an even width
            int widthSize = rowBitmap.getWidth() % 2;
            if(widthSize==1) {
                // Drops the last pixel column, for example 1001 wide becomes 1000.
                rowBitmap = Bitmap.createBitmap(rowBitmap, 0, 0, rowBitmap.getWidth() - 1, rowBitmap.getHeight());
            }

            int w=rowBitmap.getWidth();
            int h=rowBitmap.getHeight();
            int maxNumFaces = 10; // up to ten faces

            // The detector is built for this bitmap's exact size, because findFaces rejects a
            // bitmap of any other size.
            FaceDetector faceDetector = new FaceDetector(w, h, maxNumFaces);
            FaceDetector.Face[] allFaces = new FaceDetector.Face[maxNumFaces];

            faceDetector.findFaces(rowBitmap, allFaces);

            int numberFaces = 0; // total number of faces detected
            // Entries after the detected faces stay null; only non-null faces with confidence of
            // at least 0.51 are counted.
            for (FaceDetector.Face face : allFaces) {
                // ignore low-confidence detections
                if (face!=null && face.confidence()>=0.51) {
                    numberFaces++;
                }
            }
            return numberFaces;
        }catch (Exception e){
            Log.error(TAG_LOG, ()->"Error checking the image for face: return -1",e);
            return -1;
        }
    }

    @Override
    public File getCacheDirectory() {
        // The app's private internal cache directory from the stored context.
        return appContext.getCacheDir();
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException for files outside its configured
     * paths. Any exception falls back to a media-store content URI, which may insert a new row or
     * return null.
     */
    @Override
    public Uri getUriFromFileProvider(File file) {
        try {
            return FileProvider.getUriForFile(appContext,
                    PlatformEnvironment.getFileProviderAuthorityString(), file);
        } catch (Exception e) {
            Log.info(TAG_LOG, () -> "unable to resolve uri for a file using file provider, got exception " + e +  " " + e.getMessage() + ", trying using the contentprovider ");
            return getContentUri(file, appContext);
        }
    }

    @Override
    public Optional<String> guessRemovableSdCardPath() {
        // StorageManager.getVolumeList and the StorageVolume getters are reached by reflection. It
        // returns the path of the first volume reporting removable, empty when none does, and
        // empty when reflection fails. A null path also gives empty through ofNullable.
        StorageManager sm = (StorageManager) appContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            final int len = Array.getLength(result);
            for (int i = 0; i < len; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (removable) {
                    return Optional.ofNullable(path);
                }
            }
        } catch (Exception e){
            Log.error(TAG_LOG,"Error while guessing external sdcard path: ",e);
        }
        return Optional.empty();
    }

    /**
     * Only adds logging around getFileContentUri; null means neither volume could resolve or
     * register the file.
     */
    private Uri getContentUri(File file, Context context) {
        Uri fileContentUri = getFileContentUri(file, context);
        if(fileContentUri != null){
            Log.debug(TAG_LOG,()-> "resolved content uri to " + fileContentUri);
            return fileContentUri;
        } else {
            Log.info(TAG_LOG,()-> "unable to resolve content uri for given file, returning null");
            return null;
        }
    }

    private Uri getFileContentUri(File file, Context context) {
        //check it for internal and external files
        for (String volume :Arrays.asList("external","internal")) {
            Uri uriFromVolume = getUriFromVolume(file, context, volume);
            if(uriFromVolume!=null) return uriFromVolume;
        }
        return null;
    }

    /**
     * Looks the file up by absolute path in the volume's files table and returns its id URI, for
     * example ".../external/file/42". If there is no row but the file exists, a row with that path
     * is inserted and the new URI returned, so calling this can add to the media store. Returns
     * null when the file does not exist.
     */
    @Nullable
    private Uri getUriFromVolume(File file, Context context, String volume) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(volume),
                new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Files.getContentUri(volume),"" + id);
        }else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, filePath);
                // insert returns the new row's URI, or null if the provider refuses the row.
                return context.getContentResolver().insert(MediaStore.Files.getContentUri(volume), values);
            } else {
                return null;
            }
        }
    }
}
