/*
 * Drives a file-picker screen: it tracks the open folder, builds the sorted list of that folder's
 * visible children, and keeps a set of selected files that subclasses render through the abstract
 * list hooks. init opens the default folder or a top level. Every folder change goes through
 * openFolder, which sets currentFolder and calls reloadView; reloadView pushes the path to the
 * view and then asks the subclass to reload its list. The top level is a synthetic root whose
 * children are the storage card roots, and when exactly one card exists the root is skipped and
 * that card acts as the top. Selection changes go through the add, remove and clear helpers, each
 * of which ends in refreshListView.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FileBrowserView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class FileBrowserViewController {

    private static final String TAG_LOG = FileBrowserViewController.class.getSimpleName();

    /**
     * Sentinel for the top level. isRoot and computeCurrentParentFolderChildren compare against
     * this exact instance with ==, so only this object, not any other File for "/", is treated as
     * the synthetic root.
     */
    private final File ROOT_FOLDER = new File("/");

    /**
     * Files the user has marked. It is changed through the protected helpers so that each change
     * also refreshes the list; getSelectedFiles returns this same list, not a copy.
     */
    private final List<File> selectedFiles = new ArrayList<>();

    private final FileBrowserView view;
    /**
     * Filled once in the constructor through the overridable fillSDCardRoots. Its size decides
     * whether the synthetic root is shown at all.
     */
    private final List<File> sdCardRoots;
    /**
     * Used by computeFileName to label this card as primary storage and every other card root as
     * secondary.
     */
    private final File primarySdCardRoot;

    /**
     * Null until init opens a folder; onBackPressed, reloadView and computeCurrentParentFolderPath
     * rely on it being set.
     */
    private File currentFolder;
    private FileBrowserFilter fileBrowserFilter;

    private File defaultFolder = null;

    protected final Controller controller;
    protected final Localization localization;
    protected final Customization customization;
    protected final DisplayManager displayManager;

    public FileBrowserViewController(FileBrowserView fileBrowserView, Controller controller) {

        this.view = fileBrowserView;
        this.controller = controller;

        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();

        this.sdCardRoots = new ArrayList<>();
        // Overrides of fillSDCardRoots and getPrimarySdCardRoot run here, before any subclass
        // constructor body, so they must not depend on subclass fields.
        fillSDCardRoots(sdCardRoots);
        this.primarySdCardRoot = getPrimarySdCardRoot();

    }

    protected File getPrimarySdCardRoot() {
        return new File(PlatformFactory.createFileSystemInfo().getSDCardRoot());
    }

    /**
     * Takes effect only if called before init. A folder that no longer exists at init time falls
     * back to openRootFolder.
     */
    protected void setDefaultFolder(File defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    protected void fillSDCardRoots(List<File> roots) {
        for (String availableStorageCard : PlatformFactory.createMediaUtils().getAllStorageCardsAvailable()) {
            roots.add(new File(availableStorageCard));
        }
    }

    /**
     * Initializes the view
     */
    public void init() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Init view");
        }

        // The empty-list text is set once here; subclasses change it by overriding
        // computeEmptyViewText.
        view.setEmptyViewText(computeEmptyViewText());

        if (defaultFolder != null && defaultFolder.exists()) {
            openFolder(defaultFolder);
        } else {
            openRootFolder();
        }
    }

    /**
     * Called when the user selects a file in the list of files.
     *
     * @param file selected
     */
    public void onFileSelected(File file) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "File selected: " + file.getPath());
        }

        // Entering a directory clears the whole selection first (going back with onBackPressed
        // does not). A plain file is toggled through handleSelectedFile.
        if (file.isDirectory()) {
            unselectAllFiles();

            openFolder(file);
        } else {
            handleSelectedFile(file);
        }
    }

    /**
     * Called when the user presses the back button.
     *
     * @return true if the back was handled
     */
    public boolean onBackPressed() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Back button pressed");
        }
        // Back is refused, returning false, at the synthetic root or at a lone card that stands in
        // for it. A card root among several goes up to the synthetic root instead of its real
        // filesystem parent, and any other folder opens its parent directory.
        if (isRoot(currentFolder)) {
            return false;
        } else if (isTheOnlySdCardRoot(currentFolder)) {
            return false;
        } else if (isSdCardRoot(currentFolder)) {
            openRootFolder();
        } else {
            openUpFolder();
        }
        return true;
    }

    /**
     * Current selected folder
     *
     * @return current folder
     */
    public File getCurrentFolder() {
        return this.currentFolder;
    }

    /**
     * Sets the filter of the files to be shown
     *
     */
    public void setFilter(FileBrowserFilter filter) {
        this.fileBrowserFilter = filter;
    }

    /**
     * Reloads the data in the view: sets the current path and reloads the
     * list of files.
     */
    protected void reloadView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading view");
        }

        // Requires currentFolder to be non-null; the path is set before the subclass reloads the
        // list.
        view.setPath(computeCurrentParentFolderPath());

        reloadListView();
    }

    private void openFolder(File folder) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening folder: " + folder.getPath());
        }

        currentFolder = folder;
        reloadView();
    }

    private void openUpFolder() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening up folder");
        }
        // Reached from onBackPressed only when currentFolder is neither the synthetic root nor a
        // card root, so it walks to the real filesystem parent.
        File parentFile = currentFolder.getParentFile();
        openFolder(parentFile);
    }

    private void openRootFolder() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening root folder");
        }
        // Only if only one memory card, open it directly
        if (sdCardRoots.size() == 1) {
            openFolder(sdCardRoots.get(0));
        } else {
            openFolder(ROOT_FOLDER);
        }
    }

    /**
     * To be overriden
     *
     * @param file selected
     */
    protected void handleSelectedFile(File file) {

        // Toggle: a file already selected is removed. Otherwise it is added if isFileSelectable
        // allows it, and if not, the subclass hook investigateFileNotSelectable is told about it.
        if (isFileSelected(file)) {
            removeFromSelectedFiles(file);
        } else {
            if (isFileSelectable(file)) {
                addToSelectedFiles(file);
            } else {
                investigateFileNotSelectable(file);
            }
        }
    }

    protected void selectAllFiles() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Selecting all files");
        }

        // New files are collected first and added in one call, so selectedItemsChanged and the
        // list refresh run once instead of once per file.
        Vector<File> files = new Vector<>();

        List<File> children = getCurrentParentFolderChildren();

        for (File file : children) {
            // The rejection hook fires for any child that isn't selectable, directories included.
            // Among selectable children, directories are never selected and already-selected files
            // are skipped, so selectedFiles gets no duplicates.
            if (!isFileSelectable(file)) {
                investigateFileNotSelectable(file);
            } else {
                if (!file.isDirectory() && !isFileSelected(file)) {
                    files.add(file);
                }
            }
        }
        addToSelectedFiles(files);
    }

    /**
     * Counts plain files that pass isFileSelectable, already-selected ones included, so it matches
     * the total selection selectAllFiles can reach. With the default isFileSelectable every plain
     * file counts.
     */
    protected int getSelectableFilesCount() {
        int count = 0;
        List<File> children = getCurrentParentFolderChildren();
        for (File file : children) {
            if (!file.isDirectory() && isFileSelectable(file)) {
                count++;
            }
        }
        return count;
    }

    protected void unselectAllFiles() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Unselecting all files");
        }

        clearSelectedFiles();
    }

    protected void selectedItemsChanged() {
        refreshListView();
    }

    protected void addToSelectedFiles(File file) {
        selectedFiles.add(file);
        selectedItemsChanged();
    }

    protected void addToSelectedFiles(Vector<File> files) {
        selectedFiles.addAll(files);
        selectedItemsChanged();
    }

    protected void removeFromSelectedFiles(File file) {
        selectedFiles.remove(file);
        selectedItemsChanged();
    }

    protected void clearSelectedFiles() {
        selectedFiles.clear();
        selectedItemsChanged();
    }

    protected List<File> getSelectedFiles() {
        return selectedFiles;
    }

    protected boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * The default accepts every file. Subclasses narrow it, and investigateFileNotSelectable, a
     * no-op here, is called for each file it rejects.
     */
    protected boolean isFileSelectable(File file) {
        return true;
    }

    protected void investigateFileNotSelectable(File file) {
    }

    protected List<File> computeCurrentParentFolderChildren() {
        if (Log.isLoggable(Log.TRACE)) {
            if (currentFolder != null && currentFolder.getPath() != null) {
                Log.trace(TAG_LOG, "Computing children for current parent folder: " + currentFolder.getPath());
            }
        }

        // At the synthetic root the listing is the card roots list itself, returned by reference,
        // without the hidden, empty, filter or sorting steps below.
        if (currentFolder == ROOT_FOLDER) {
            return sdCardRoots;
        } else {
            // Each accepted file is inserted at its sorted position, so the list stays ordered as
            // it grows: directories first, then files, each group by name ignoring case.
            List<File> folderChildrenWithoutEmpty = new ArrayList<File>();

            File[] files = getCurrentFileList();
            for (File file : files) {
                // Don't show hidden file
                // and empty files
                if (file.isHidden()
                        || !file.canRead()
                        || file.length() == 0) {
                    continue;
                }

                // The filter may return a different File to show or null to hide this one. With no
                // filter set, the file passes unchanged.
                file = filterFile(file);
                if (file == null) {
                    continue;
                }

                int position = findPosition(file, folderChildrenWithoutEmpty);
                folderChildrenWithoutEmpty.add(position, file);
            }
            return folderChildrenWithoutEmpty;
        }

    }

    /**
     * Get the array of files to show in the File browser
     *
     */
    public File[] getCurrentFileList() {
        // Returns an empty array rather than null, both before a folder is open and when listFiles
        // yields null (not a directory, or an I/O error).
        if (currentFolder == null) {
            return new File[]{};
        }
        File[] files = currentFolder.listFiles();
        return files != null ? files : new File[]{};
    }

    protected abstract List<File> getCurrentParentFolderChildren();

    protected abstract void reloadListView();

    protected abstract void refreshListView();

    /**
     * Card roots are shown with localized storage names, primary for the one equal to
     * primarySdCardRoot and secondary for the rest. Every other file shows its plain name.
     */
    protected String computeFileName(File file) {
        String name;
        if (isSdCardRoot(file)) {
            if (isPrimarySdCardRoot(file)) {
                name = localization.getLanguage("files_selective_upload_primary_storage_name");
            } else {
                name = localization.getLanguage("files_selective_upload_secondary_storage_name");
            }
        } else {
            name = file.getName();
        }
        return name;
    }

    private String computeCurrentParentFolderPath() {
        return currentFolder.getPath();
    }

    protected String computeEmptyViewText() {
        return localization.getLanguage("file_browser_empty_text_default");
    }

    private int findPosition(File file, List<File> whereToInsert) {
        if (file.isDirectory()) {
            return findPositionForDirectory(file, whereToInsert);
        } else {
            return findPositionForFile(file, whereToInsert);
        }
    }

    /**
     * Skips directories and returns the index of the first file that this one sorts before; equal
     * names go after existing ones because comesFirst is strict. Example: in [docs/, a.txt,
     * z.txt], b.jpg does not come before a.txt but does before z.txt, so it lands at index 2.
     */
    private int findPositionForFile(File file, List<File> whereToInsert) {
        for (int i = 0; i < whereToInsert.size(); i++) {
            File child = whereToInsert.get(i);
            if (!child.isDirectory()) {
                if (comesFirst(file, child)) {
                    return i;
                }
            }
        }

        return whereToInsert.size();
    }

    /**
     * Stops at the first plain file, which keeps directories ahead of files, or earlier at the
     * first directory this one sorts before. Example: inserting Photos/ into [docs/, music/,
     * a.txt] passes both directories, since p sorts after d and m, and stops at a.txt, index 2.
     */
    private int findPositionForDirectory(File directory, List<File> whereToInsert) {
        for (int i = 0; i < whereToInsert.size(); i++) {
            File child = whereToInsert.get(i);
            if (!child.isDirectory()) {
                return i;
            }

            if (comesFirst(directory, child)) {
                return i;
            }
        }

        return whereToInsert.size();
    }

    /**
     * Strictly less than, so two names that differ only in case return false and keep insertion
     * order.
     */
    private boolean comesFirst(File first, File second) {
        return first.getName().compareToIgnoreCase(second.getName()) < 0;
    }

    private File filterFile(File file) {
        if (fileBrowserFilter != null) {
            return fileBrowserFilter.filterFile(file);
        } else {
            return file;
        }
    }

    private boolean isSdCardRoot(File file) {
        // File.equals compares paths, so a card root is recognised even when it is a different
        // File object from the one in sdCardRoots.
        return file != null && sdCardRoots.contains(file);
    }

    private boolean isPrimarySdCardRoot(File file) {
        return file != null && file.equals(primarySdCardRoot);
    }

    private boolean isTheOnlySdCardRoot(File file) {
        // True only when there is exactly one card and this file is it; onBackPressed then treats
        // it as the top level.
        return file != null && sdCardRoots.contains(file) && sdCardRoots.size() == 1;
    }

    private boolean isRoot(File file) {
        return file != null && file == ROOT_FOLDER;
    }

}
