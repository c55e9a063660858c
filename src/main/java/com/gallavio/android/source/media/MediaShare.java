package com.gallavio.android.source.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.gallery.GallerySourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.ImportItemReporter;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.ExcludedItemsConstraint;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

public class MediaShare extends AsyncTask<Void,Void,Void> implements FileCreatorAndSharer {

    private static final String TAG_LOG = "MediaShare";
    private final String FILE_PROTOCOL = "file://";
    private final String FILE_SAVED_FORMAT = ".txt";
    private final String FILE_SAVED_VCARD_FORMAT = ".vcf";

    private AndroidReceiveShare activity = null;
    private Controller controller = null;
    private Intent intent = null;
    private Screen screen = null;
    private Localization localization = null;
    private AndroidDisplayManager manager;
    private String filename;

    public MediaShare(AndroidReceiveShare activity, Controller controller, Intent intent, Screen screen, String filename) {
        this.activity = activity;
        this.controller = controller;
        this.intent = intent;
        this.screen = screen;
        this.localization = controller.getLocalization();
        this.filename = filename;
        manager = new AndroidDisplayManager(activity.getApplicationContext(), localization);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            MediaShareHelper.from(this).handleSendMultiple(intent);
        } else if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
            Uri fileUri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            if (fileUri == null || fileUri.getPath() == null) {
                return null;
            }

            // Contacts are stored as a vCard file before being shared
            if (!fileUri.getPath().contains("contacts")) {
                share(fileUri);
            } else {
                createFileAndShareVCard(fileUri);
            }
        } else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
            MediaShareHelper.from(this).handleExtraTextIntent(intent, filename);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        activity.onShareComplete(intent);
    }

    /**
     * Stores the shared contact as a vCard file in the files source and
     * shares it.
     */
    private void createFileAndShareVCard(Uri uri) {
        FileSourcePlugin fileSourcePlugin = (FileSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);

        if (fileSourcePlugin != null) {
            File destFile = new File(fileSourcePlugin.getDefaultStoreToDirectory());
            try {
                String filenameWithoutExtension = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1);

                AssetFileDescriptor fileDescriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (fileDescriptor != null) {
                    File writeFile = getFileInDirectory(destFile, filenameWithoutExtension + FILE_SAVED_VCARD_FORMAT);
                    // The copy reads to the end of the stream and closes it, with the descriptor.
                    copyInputStreamToFile(fileDescriptor.createInputStream(), writeFile);
                    handleFileShare(writeFile, fileSourcePlugin);
                }

            } catch (Exception e) {
                Log.error(TAG_LOG, "An error occur when creating a vcard", e);
                manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
            }
        }
    }

    /**
     * Shares the file referenced by the given uri, importing it into the
     * media source that supports its extension (or the files source as a
     * fallback).
     *
     * @param fileUri the uri of the shared file
     */
    @Override
    public void share(@NonNull Uri fileUri) {
        if (fileUri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }

        Log.trace(TAG_LOG, () -> "Found a share with the uri " + fileUri.toString());

        final RefreshablePluginManager pluginManager = controller.getRefreshablePluginManager();

        if (pluginManager == null) {
            return;
        }

        MediaSourcePlugin source = retrieveSourcePlugin(fileUri, pluginManager);

        if (source == null) {
            return;
        }

        String filepath = getFilePathFromUri(fileUri, source);
        File file = getFileFromPath(source, filepath);

        try {
            if (file != null) {
                Log.trace(TAG_LOG, () -> "Handling current share as file.");
                handleFileShare(file, source);
            } else {
                Log.trace(TAG_LOG, () -> "Handling current share as stream.");
                handleStreamShare(fileUri, source);
            }
        } catch (Exception e) {
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
            Log.error(TAG_LOG, () -> "Something terrible happened while sharing file."); //$NON-NLS-1$
            e.printStackTrace();
        }
    }

    /**
     * Retrieve the file from the path.
     */
    private File getFileFromPath(MediaSourcePlugin source, @Nullable String filePath) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (file.length() != 0) {
            return file;
        }

        return retrieveCorrectFile(source, file);
    }

    /**
     * Resolves again the path of a file that appears empty, querying it
     * through its uri.
     */
    @Nullable
    private File retrieveCorrectFile(MediaSourcePlugin source, File file) {
        Uri uriFile = Uri.fromFile(file);
        String filePathFromUri = getFilePathFromUri(uriFile, source);

        if (filePathFromUri == null) {
            printInvalidPathMessage();
            return null;
        }

        return new File(filePathFromUri);
    }

    /**
     * Helper method to simplify the number of lines of the retrieveCorrectFile
     * method.
     */
    private void printInvalidPathMessage() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Not possible to share because of filepath not found"); //$NON-NLS-1$
        }
        manager.showMessage(screen, localization.getLanguage("share_error_generic_error")); //$NON-NLS-1$
    }

    /**
     * Handle a file coming from a share action: imports it in the source and
     * enqueues it for upload.
     *
     * @param file  the file to process.
     * @param source the media source where the file is imported.
     */
    private void handleFileShare(File file, MediaSourcePlugin source) {

        LocalOperationsHandler localOperations = new LocalOperationsHandler(source.getMediaMetadata(), source,
                source.getSourceLocalTwinDetectionPolicy(),
                source.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(source, false).setIntentionalOperation(true),
                new ExcludedItemsConstraint() {
                    @Override
                    public boolean allowsItem(File file, boolean isDirectory) {
                        return false;
                    }
                });

        int result = localOperations.handleAddOrUpdateOperation(file);

        if (result == -2) {
            Log.debug(TAG_LOG, "File is already part of the digital life."); //$NON-NLS-1$
            manager.showMessage(screen, localization.getLanguage("share_error_file_already_added"));
        } else if (result == 1) {
            Log.debug(TAG_LOG, "File was correctly imported in digital life."); //$NON-NLS-1$
            ImportItemReporter importItemReporter = new ImportItemReporter(controller.getMonitor(), controller.getLocalization(), controller);
            importItemReporter.reportImport(true, source);
        }

        source.addParentToMonitoredDrectory(file);

        if (result == -1) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File item was excluded, importing to digital life");//$NON-NLS-1$
            }
            localOperations.handleImportOperation(file);
        }

        Tuple tuple = MediaMetadataUtils.findItemForLocalFile(file, source.getMetadataTable());
        if (tuple == null) {
            Log.error(TAG_LOG, () -> "Failed to enqueue pending upload. Cannot find metadata for: " + file);
            return;
        }

        PendingUpload pendingUpload = PendingUploadFactory.createAutoUpload(
                tuple,
                source.getId());
        PendingUploadRepository pendingUploadRepository = PendingUploadRepository.getInstance(activity);
        pendingUploadRepository.insert(pendingUpload);
    }

    /**
     * Handle a file coming from a share that is only reachable as a stream.
     * The content is copied into a new temporary file which is then shared.
     *
     * @param fileUri the {@link Uri} of the file to process.
     * @param source  the media source where to store the file.
     *
     * @throws Exception it throws any exception that happens while creating the
     *                   file or while process it.
     */
    private void handleStreamShare(Uri fileUri, MediaSourcePlugin source) throws Exception {
        InputStream inputStream = activity.getContentResolver().openInputStream(fileUri);
        File tempFile;
        try {
            String ext = getExtensionFromUri(fileUri);

            File cacheDir = activity.getCacheDir();
            tempFile = File.createTempFile("shared_file_", "." + ext, cacheDir);
            copyInputStreamToFile(inputStream, tempFile);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        handleFileShare(tempFile, source);
    }

    /**
     * Retrieve the file extension from the mime type of the uri. If not
     * possible a null is returned.
     */
    @Nullable
    private String getExtensionFromUri(Uri fileUri) {
        ContentResolver cR = activity.getContentResolver();
        String mime = cR.getType(fileUri);
        if (mime == null) {
            return null;
        }

        String[] tokens = mime.split("/");
        String extension = null;
        if (tokens.length == 2) {
            extension = tokens[1];
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Retriving file extension from mime type: " + extension);
        }
        return extension;
    }

    /**
     * Helper method to copy an {@link InputStream} to the given {@link File}.
     *
     * @param inputStream the {@link InputStream} to write in the file.
     * @param file        the {@link File} where the {@link InputStream} has to
     *                    be copied.
     */
    private void copyInputStreamToFile(InputStream inputStream, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Create a file and share this file.
     *
     * @param textToBeShare - The text to be store in the file.
     * @param fileName      - If is set the new file will have this same name.
     */
    @Override
    public void createFileAndShare(String textToBeShare, String fileName) {
        try {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Creating a file with the shared text");
            }
            FileSourcePlugin fileSourcePlugin = (FileSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);

            if (fileSourcePlugin != null) {
                File destFile = new File(fileSourcePlugin.getDefaultStoreToDirectory());

                int numberOfFiles = getFileNumber(destFile.getPath(), fileName.trim());
                String filenameWithoutExtension = "";
                File writeFile;
                do {
                    if (numberOfFiles == 0) {
                        filenameWithoutExtension = fileName.trim() + FILE_SAVED_FORMAT;
                    } else {
                        filenameWithoutExtension = fileName.trim() + "(" + String.valueOf(numberOfFiles) + ")" + FILE_SAVED_FORMAT;
                    }
                    writeFile = getFileInDirectory(destFile, filenameWithoutExtension);
                    numberOfFiles++;
                } while (writeFile.exists());
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(writeFile))) {
                    writer.write(textToBeShare);
                }
                handleFileShare(writeFile, fileSourcePlugin);
            }

        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.error(TAG_LOG, "An error occur when creating a file", e);
            }
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
        }
    }

    /**
     * Builds the file with the given name inside the given directory, making
     * sure that the resulting path does not leave the directory.
     */
    private File getFileInDirectory(File directory, String name) throws IOException {
        File file = new File(directory.getPath(), name);
        String basePath = new File(directory.getPath(), ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name outside of the store directory: " + name);
        }
        return file;
    }

    /**
     * Retrieve the number of files that start with the same name as
     * fileToFind.
     *
     * @param directoryPath - Related directory
     * @param fileToFind    - The file name will be used as pattern for name(number)
     * @return int - Total number of files with same name (not considering the
     *         number)
     */
    private int getFileNumber(String directoryPath, String fileToFind) {
        FilenameFilter nameFilter = new FilterByName(fileToFind);
        String[] filesFound = new File(directoryPath).list(nameFilter);
        if (filesFound != null) {
            return filesFound.length;
        }
        return 0;
    }

    /**
     * Retrieve a source plugin for a given Uri
     */
    private MediaSourcePlugin retrieveSourcePlugin(Uri fileUri, RefreshablePluginManager pluginManager) {
        // Get the filePath
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        String filePath = mediaUtils.getFilePathFromUri(fileUri);
        String extension;

        // If the filePath does exists we can try to extract the extension
        if (!StringUtil.isNotNullNorEmpty(filePath) || StringUtil.getFileExtension(filePath) == null) {
            // Otherwise use the mime type of the shared file
            extension = getExtensionFromUri(fileUri);
        } else {
            extension = StringUtil.getFileExtension(filePath).toLowerCase(Locale.ENGLISH);
        }

        if (extension == null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Not possible to share because filepath is null"); //$NON-NLS-1$
            }
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error")); //$NON-NLS-1$
            return null;
        }

        MediaSourcePlugin source = findMediaSourcePluginForExtension(pluginManager, extension);

        // If we have no source we fallback on the file
        if (source == null) {
            source = (MediaSourcePlugin) pluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID);
            if (source != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Using fallback source " + source.getTag());
                }
            }
        }

        return source;
    }

    /**
     * Finds a media source plugin that supports a file extension.
     *
     * @param extension a file extension.
     * @return a media source plugin that supports the file extension, {@code null} otherwise.
     */
    @Nullable
    private MediaSourcePlugin findMediaSourcePluginForExtension(RefreshablePluginManager pluginManager, String extension) {
        MediaSourcePlugin source = null;
        Enumeration<SourcePlugin> sources = pluginManager.getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin) sources.nextElement();
            if (!(sourcePlugin instanceof MediaSourcePlugin)) {
                continue;
            }

            GallavioMediaSyncSource mediaSource = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
            // Sources without a sync source or a list of extensions are skipped
            if (mediaSource != null && mediaSource.getSupportedExtensions() != null) {
                if (Arrays.asList(mediaSource.getSupportedExtensions()).contains(extension)) {
                    source = (MediaSourcePlugin) sourcePlugin;

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Source " + sourcePlugin.getTag() + " supports extension " + extension);
                    }
                    break;
                }
            }
        }
        return source;
    }

    @Nullable
    private String getFilePathFromUri(Uri fileUri, AndroidSourcePlugin sourcePlugin) {

        String[] projFile = null;
        String dataFileName = "";

        if (sourcePlugin instanceof FileSourcePlugin || fileUri.toString().startsWith(FILE_PROTOCOL)) {
            if (fileUri.toString().startsWith("file")) {
                return fileUri.getPath();
            }
            if (fileUri.toString().startsWith("vcard")) {
                return fileUri.getPath();
            }

            projFile = new String[]{
                    MediaStore.Files.FileColumns.DATA
            };
            dataFileName = MediaStore.Files.FileColumns.DATA;
        }

        if (sourcePlugin instanceof GallerySourcePlugin) {
            projFile = new String[]{
                    MediaStore.Images.Media.DATA
            };
            dataFileName = MediaStore.Images.Media.DATA;
        } else if (sourcePlugin instanceof MusicSourcePlugin) {
            projFile = new String[]{
                    MediaStore.Audio.AudioColumns.DATA
            };
            dataFileName = MediaStore.Audio.AudioColumns.DATA;
        }

        Cursor cursor = null;
        String fileData = null;
        // If the cursor return an exception due to invalid path we can catch and avoid share with a null path
        try {
            cursor = activity.getContentResolver().query(fileUri, projFile, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(dataFileName);
                    fileData = cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return fileData;
    }

    /**
     * This helper class allows for a filter on File.list to return list of
     * files start with the same name set on the constructor
     */
    public class FilterByName implements FilenameFilter {

        private String filename;

        public FilterByName(String name) {
            this.filename = name;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(this.filename);
        }

    }
}
