/*
 * Adapts the shared full-source controller to Android: it builds cursors of media items and
 * folders from the current filters, keeps the contextual action mode and its menu, and turns
 * multiselect menu clicks into actions such as delete, save, share, get link, label changes and
 * posting. The view is cast to Android view and screen classes to reach the hosting activity, so
 * menu and title changes go through supportInvalidateOptionsMenu or the action bar on the UI
 * thread. Entering multiselect starts an action mode with the inner MultiselectCallback, which
 * stores the mode and menu through setMenu and setActionMode. updateActionBarActions and the title
 * code read those fields afterwards, and destroying the mode clears the mode and turns multiselect
 * off. Selective upload controllers are detected with instanceof checks and routed to the
 * selective upload screen instead of an action mode.
 */
package com.gallavio.android.controller;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.source.filters.AndroidViewFilterFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.PostToBlogHandler;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.sapi.models.metadata.MetadataType;
import com.gallavio.storage.Tuple;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Android specific controller for the full source view.
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {

    private static final String TAG_LOG = AndroidFullSourceViewController.class.getSimpleName();

    /**
     * Max number of items that can be selected for getting a link.
     */
    private static final int MAX_NUMBER_ITEMS = 250;

    /**
     * Intent extra key under which the selected picture's thumbnail path is handed back when the
     * edit-picture screen confirms a selection.
     */
    public static final String PICTURE_SELECTED_EXTRA = "picture_selected_ok";

    /**
     * Menu of the current action mode, set in MultiselectCallback.onCreateActionMode;
     * updateActionBarActions and the share action read it to show, hide or rebuild items.
     */
    protected Menu menu;

    /**
     * Active contextual action mode, or null when none is shown; while it is non-null, computed
     * titles go to the mode rather than to the support action bar.
     */
    protected ActionMode mode = null;

    /**
     * Turns true only after the blog lookup started in the constructor emits an entity; until
     * then, or when the lookup fails or the feature is unsupported, the post-to-blog share entry
     * is not offered.
     */
    private boolean isBlogEnabled = false;

    /**
     * The blog lookup is started only when the server reports the blog post capability; errors are
     * just logged through the shared error consumer.
     */
    public AndroidFullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST)) {
            // The result is observed on the Android main thread, so the flag is written there; any
            // emitted blog entity, whatever its content, marks blogging as enabled.
            CompositionRoot.getBlogDomain().getBlog()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blogEntity -> {isBlogEnabled = true;}, RXUtils.LOG_ERROR);
        }
    }

    @Override
    protected ViewFilterFactory createViewFilterFactory() {
        // Supplies the Android filter factory, passing this controller, the refreshable plugin,
        // the global controller's customization and the global controller itself.
        return new AndroidViewFilterFactory(this, getRefreshablePlugin(), Controller.getInstance().getCustomization(), Controller.getInstance());
    }

    @Override
    public void onThumbnailClicked(ThumbnailView thumbnailView) {
        // In selective upload, a plain tap while multiselect is off is routed to the long-click
        // handler; in every other case the base click handling runs.
        if(this instanceof SelectiveUploadViewController && !isMultiSelectEnabled()) {
            onThumbnailLongClicked(thumbnailView);
        } else {
            super.onThumbnailClicked(thumbnailView);
        }
    }

    @Override
    public void onFolderClicked(FolderView folderView) {
        // The options menu is invalidated only after the base handler has run, so Android rebuilds
        // it for the state the folder click produced.
        super.onFolderClicked(folderView);
        // Let Android recreate the options menu
        ((AndroidFullSourceView)view).getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Computes the metadata for the current data set, including any applied filter.
     */
    @Override
    public Cursor computeMetadata() {
        // Projection and its column map come from the plugin and are passed unchanged to the
        // ordered view, which uses them to shape the returned rows.
        String[] projection = refreshablePlugin.createDataProjection();
        Map projectionMap = refreshablePlugin.createDataProjectionMap();
        // A fresh ordered view is created per call and closed in the finally block however the
        // method exits; errors on close are swallowed so they never replace the returned cursor or
        // null.
        MediaOrderedView mediaOrderedView = createMediaOrderedView();
        try {
            // The debug message is assembled only when debug logging is on, sparing the string
            // concatenation otherwise.
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Computing metadata with label filter " + (getLabelFilter() == null ? " null " : getLabelFilter().getName())
                    + ", folder filter "+ (getFolderFilter() == null ? " null " : getFolderFilter().getName())
                    + ", search filter " + (getSearchFilter() == null ? " null " : getSearchFilter())
                    + ", uploaded only " + getAlreadyUploadedFilter());
            }

            // Defaults to the literal NONE; a derived filter is computed only for an Android view
            // with a non-empty search text, so a null or empty search keeps NONE.
            String filterFromSearch = "NONE";
            String searchFilter = getSearchFilter();
            if ((view instanceof AndroidFullSourceView) && searchFilter != null && !searchFilter.isEmpty()) {
                filterFromSearch = getFilterFromSearch();
            }
            // Null when no file extension filter is set, in which case no extension restriction is
            // passed on.
            String extensionsString = getFileExtensionFilter() != null ? getFileExtensionFilter().getExtensionsString() : null;
            // The arguments are positional and must follow the getItems order; the result is cast
            // to CursorQueryResult, so any other result type would throw a ClassCastException.
            CursorQueryResult result = (CursorQueryResult)mediaOrderedView.getItems(
                    projection,
                    projectionMap,
                    null,
                    getLabelFilter(),
                    getFolderFilter(),
                    getServiceFilter(),
                    searchFilter,
                    filterFromSearch,
                    getMediaTypeFilter(),
                    isFavoriteSelectionNeeded(),
                    extensionsString,
                    isFilteredByShared(),
                    getArtistFilter(),
                    getLocalOnlyFilter(),
                    getDateRangeFilter(),
                    getAlreadyUploadedFilter()
            );
            // A null query result is passed on as a null cursor rather than treated as an error.
            if (result == null) {
                return null;
            }
            return result.getCursor();
        } catch(IOException ioe) {
            // I/O failures are logged and reported to the caller as a null cursor, the same as an
            // empty query result.
            Log.error(TAG_LOG, "Failed to compute current dataSet", ioe);
            return null;
        } finally {
            try {
                mediaOrderedView.close();
            } catch(Exception e) {}
        }
    }

    @Override
    public boolean backPressed() {
        // Only when the base class reports that it navigated is the menu and title rebuilt;
        // otherwise false is returned untouched so the caller can handle back itself.
        boolean alreadyNavigated = super.backPressed();
        if (alreadyNavigated) {
                /*tell Android to recreate menu and the title*/
            ((AndroidFullSourceView)view).getActivity().supportInvalidateOptionsMenu();
        }
        return alreadyNavigated;
    }

    /**
     * Computes the metadata for the foldersView that match the current filters.
     */
    @Override
    public Cursor computeFoldersData() {
        CursorQueryResult foldersResultSet = null;

        // A new folders ordered view is created per call and closed in the finally block.
        FoldersOrderedView orderedView = getFoldersPlugin().createFoldersOrderedView();
        try {
            // When the folder filter equals the folder root, the device filter is added to the
            // query; any other folder, or no folder filter, is queried by folder and search text
            // only.
            if(getFolderFilter() != null && getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                foldersResultSet = (CursorQueryResult)orderedView.getFolders(getFolderFilter(), getSearchFilter(), getDeviceFilter());
            } else {
                foldersResultSet = (CursorQueryResult)orderedView.getFolders(getFolderFilter(), getSearchFilter());
            }
            // Returns the cursor of the result set; an IOException is logged and yields null
            // instead.
            return foldersResultSet.getCursor();
        }  catch(IOException ioe) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ioe);
            return null;
        } finally {
            try {
                orderedView.close();
            } catch(Exception e) {
                // Errors while closing are ignored
            }
        }
    }

    @Override
    public int getMetadataSize() {
        try {
            // Any failure, including null metadata or metadata that is not a Cursor, is caught,
            // logged and counted as zero items.
            Cursor cursor = (Cursor)getMetadata();

            return cursor.getCount();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Exception in computing data size", e);
        }
        return 0;
    }

    @Override
    protected MediaSetView getMetadataMediaSetView() {
        // The media set is built on the RecyclerView adapter of the Android view, so selection
        // logic works on the items the list adapter holds.
        AndroidFullSourceView androidFullSourceListView = (AndroidFullSourceView) view;
        RecyclerView.Adapter adapter = androidFullSourceListView.getMetadataAdapter();
        return new AdapterMediaSetView(adapter);
    }

    /**
     * Called from onCreateActionMode; the stored menu is what updateActionBarActions and the share
     * action work on.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Passing null clears the mode, after which updateActionBarTitle falls back to the support
     * action bar.
     */
    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    @Override
    public ActionMode getActionMode() {
        return mode;
    }

    @Override
    protected void updateMetadataActiveState() {
        // Metadata is always active; folders are active as well only while a folder filter is set,
        // so with no folder filter only items are listed.
        if (getFolderFilter() != null) {
            setFoldersActive(true);
            setMetadataActive(true);
        } else {
            setFoldersActive(false);
            setMetadataActive(true);
        }
    }

    private void finishCurrentActionMode() {
        ActionMode currentActionMode = getActionMode();
        if (currentActionMode != null) {
            currentActionMode.finish();
        }
    }

    private void reportPostToFamilyToMonitor() {
        // Sends one monitor event per distinct media-type tag among the selected items, so three
        // items of one tag and one of another yield two events.
        List<String> mediaTypeTags = getSelectedItemsSource();
        for(String tag : mediaTypeTags) {
            // Report to the monitor that items of this media type are posted to the family hub
            HashMap<String, String> monitorValues = new HashMap<String, String>();
            // The keys and the action value are localized strings looked up again for each tag.
            monitorValues.put(localization.getLanguage("monitor_tag_item"), tag);
            monitorValues.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_family_post"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_family_hub"), monitorValues);
        }
    }

    private List<String> getSelectedItemsSource() {
        List<String> result = new ArrayList<>();
        // Each selected id is looked up in the plugin's metadata table, its media_type column is
        // mapped to that media type plugin's tag, null tags are dropped and each tag is kept once
        // in first-seen order.
        for (Long itemId : getSelectedItemsIds()) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            String mediaType = itemTuple.getStringField(itemTuple.getColIndexOrThrow("media_type"));
            String tag = MediaTypePluginManager.getMediaTypePlugin(mediaType).getTag();
            if (tag != null && !result.contains(tag)) {
                result.add(tag);
            }
        }
        return result;
    }

    private boolean isFamilyEnabled() {
        // Both the family plugin must be enabled and a family must exist; if either is false the
        // post-to-family entry is not added.
        return  controller.getRefreshablePluginManager().getFamilyPlugin().isEnabled() &&
                FamilyHelper.getInstance().familyExists();
    }

    private void menuAppendPostToFamily(SubMenu submenu) {
        if (isFamilyEnabled()) {
            // The entry is added only when family posting is possible, with the pin icon and the
            // localized post-to-family title.
            MenuItem menuItem = submenu.add(Menu.NONE,
                    R.id.menuid_post_to_family,
                    Menu.NONE,
                    getPostToFamilyHubMenuItemTitle());
            menuItem.setIcon(R.drawable.ic_action_menu_pin);
        }
    }

    private void menuAppendPostToBlog(SubMenu submenu) {
        // we need to check we have only one item selected
        // and it is of the type we support within the blog
        // we allow sending media with type Picture and Video
        if (isBlogEnabled && getSelectedItemsCount() == 1 && isMediaAllowedToPostInBlog()) {
            // Adds the blog entry with its icon only under those conditions, so the blog action
            // can be picked only with exactly one picture or video selected.
            MenuItem menuItem = submenu.add(Menu.NONE,
                    R.id.menuid_post_to_blog,
                    Menu.NONE,
                    getPostToBlogHubMenuItemTitle());
            menuItem.setIcon(R.drawable.sidemenu_blog);
        }
    }

    public boolean isMediaAllowedToPostInBlog() {
        // Returns true at the first selected item whose row exists and is a picture or video;
        // items without a row are skipped, and an empty selection gives false.
        for (Long itemId : getSelectedItemsIds()) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, getRefreshablePlugin().getMetadataTable());
            if (itemTuple != null) {
                String mediaType = MediaMetadataUtils.getMediaMetadataType(itemTuple);
                if (MetadataType.PICTURE.getName().equals(mediaType) || MetadataType.VIDEO.getName().equals(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showTooManyItemsSelectedMessage() {
        String message = localization.getLanguage("error_to_many_items_selected");
        // The ${N} placeholder in the localized message is replaced by the limit, giving the text
        // with 250 in it.
        message = StringUtil.replaceAll(message, "${N}", String.valueOf(MAX_NUMBER_ITEMS));

        displayManager.showMessage(controller.getMainScreenController().getMainScreen(), message);
    }

    private void showLocalOnlyItemsMessage(int numItemsLocalOnly) {
        String messageId = "native_share_local_only_items";
        String message = localization.getLanguageWithNumber(messageId, numItemsLocalOnly);
        displayManager.showMessage((Screen) view.getContainerUiScreen(), message);
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        // Whether an album, highlight or folder filter applies is passed to the provider together
        // with the plugin id and the current order.
        boolean albumOrHighlightOrFolder = isFilteredByAlbumOrHighlight();
        return new AndroidFullSourceQueryResultProvider(refreshablePlugin.getId(), albumOrHighlightOrFolder, getCurrentOrder());
    }

    @Override
    protected boolean updateActionBarActions() {
        // With a single item selected, only select all and select none are hidden and the method
        // returns false.
        if(getSingleItemSelected()) { // Selected one item only
            MenuItem selectAllMenuItem = menu.findItem(R.id.menuid_multiselect_selectall);
            if(selectAllMenuItem != null) {
                selectAllMenuItem.setVisible(false);
            }
            MenuItem selectNoneMenuItem = menu.findItem(R.id.menuid_multiselect_selectnone);
            if(selectNoneMenuItem != null) {
                selectNoneMenuItem.setVisible(false);
            }
        } else if (menu != null && isMultiSelectEnabled() && !(this instanceof SelectiveUploadViewController)) { // Multiselect mode
            // Save, delete and add-to-label are visible only when at least one item is selected.
            boolean hasSelection = selectedItemsIds.size() > 0;
            boolean allItemsSelected = areAllItemsSelected();
            MenuItem item = null;

            item = menu.findItem(R.id.menuid_multiselect_fullsource_download);
            if(item != null) {
                item.setTitle(getSaveMenuItemTitle());
                item.setVisible(hasSelection);
            }

            item = menu.findItem(R.id.menuid_multiselect_delete);
            if(item != null) {
                item.setVisible(hasSelection);
            }

            item = menu.findItem(R.id.menuid_multiselect_addtolabel);
            if(item != null) {
                item.setTitle(getAddToLabelMenuItemTitle());
                item.setVisible(hasSelection);
            }

            item = menu.findItem(R.id.menuid_multiselect_removefromlabel);
            if(item != null) {
                // Only enable remove from label on existing label
                boolean enableRemove = hasSelection
                        && getLabelFilter() != null
                        && getLabelFilter().isSupported(Label.Capability.DELETE_LABEL);
                // Removing needs a selection and a current label supporting DELETE_LABEL; when it
                // is hidden the title is blanked, so the label origin is read only when a label is
                // set.
                String title = enableRemove ? getRemoveFromLabelMenuItemTitle() : "";
                item.setTitle(title);
                item.setVisible(enableRemove);
            }

            MenuItem selectAllMenuItem = menu.findItem(R.id.menuid_multiselect_selectall);
            MenuItem selectNoneMenuItem = menu.findItem(R.id.menuid_multiselect_selectnone);
            // Exactly one of select all and select none is shown, depending on whether every item
            // is selected; if either menu item is missing, neither is changed.
            if(selectAllMenuItem != null && selectNoneMenuItem != null) {
                if(allItemsSelected) {
                    // show the Select None item
                    selectAllMenuItem.setVisible(false);
                    selectNoneMenuItem.setVisible(true);
                } else {
                    // show the Select All item
                    selectAllMenuItem.setVisible(true);
                    selectNoneMenuItem.setVisible(false);
                }
            }
            return true;
        } else if(isMultiSelectEnabled() && view.getContainerUiScreen() instanceof AndroidSelectiveUploadScreen) {
            // Selective upload screens keep their own action bar, so the update is handed to the
            // screen and the method returns false.
            AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen)view.getContainerUiScreen();
            screen.updateActionBarActions();
        }
        // False is also returned when no branch applies, for example with no menu outside
        // selective upload.
        return false;
    }

    /**
     * Android specific implementation: the title is updated on the UI thread
     */
    @Override
    public void updateActionBarTitle() {
        // Without an activity there is no action bar to update, so the call only logs and returns.
        AppCompatActivity activity = (AppCompatActivity)((AndroidFullSourceView)view).getActivity();
        if (activity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }
        // The action bar is fetched on the calling thread and captured by the runnable below,
        // which uses it only when no action mode is active.
        final ActionBar bar = activity.getSupportActionBar();
        if (this instanceof SelectiveUploadViewController) {
            // In selective upload the title goes to the selective upload screen; it is computed
            // inside the runnable, so it reflects the state when the UI thread runs it.
            view.runOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final String title = computeActionBarTitle();
                            if (view != null && view.getContainerUiScreen() != null) {
                                AndroidSelectiveUploadScreen selectiveUploadScreen =
                                        (AndroidSelectiveUploadScreen)view.getContainerUiScreen();
                                selectiveUploadScreen.updateActionBarTitle(title);
                            }
                        }
                    }
            );
        } else {
            view.runOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final String title = computeActionBarTitle();
                            // A null title leaves the current one in place; an active action mode
                            // takes precedence over the action bar.
                            if(title != null) {
                                if(mode != null) {
                                    mode.setTitle(title);
                                } else {
                                    bar.setTitle(title);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected String computeActionBarTitle() {
        // The edit-picture screen uses its own titles, one while nothing is selected and another
        // once a picture is selected; every other screen uses the base title.
        boolean isEditPictureScreen = view.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen;
        if(isEditPictureScreen) {
            if(selectedItemsIds.isEmpty()) {
                return controller.getLocalization().getLanguage("accountsettings_edit_picture_title");
            } else {
                return controller.getLocalization().getLanguage("accountsettings_edit_picture_title_picture_selected");
            }
        } else {
            return super.computeActionBarTitle();
        }
    }

    @Override
    protected void enterMultiSelectMode() {
        // The base class switches state first, then the Android UI is set up through the
        // overridable hook.
        super.enterMultiSelectMode();
        onEnterMultiSelectMode();
    }

    /** control for the android ui logic, subclasses can override this
     * method in order to change the behaviour of this method, like
     * popping an activity
     */
    protected void onEnterMultiSelectMode() {
        if (!(this instanceof SelectiveUploadViewController)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"entering multi select mode for class " +
                        view.getClass().getSimpleName() +" it is contained into " +
                        view.getContainerUiScreen().getClass().getSimpleName());
            }
            // Outside selective upload an action mode with MultiselectCallback starts only when
            // the container is a ScreenBasicFragmentActivity; that callback stores the mode and
            // menu this controller uses.
            if (view.getContainerUiScreen() instanceof ScreenBasicFragmentActivity) {
                ((ScreenBasicFragmentActivity) view.getContainerUiScreen()).
                        startSupportActionMode(new MultiselectCallback());
            }
        } else {
            // Selective upload turns on the screen's own multiselect mode instead of starting an
            // action mode.
            Log.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen)view.getContainerUiScreen()).enableMultiselectMode(true);
        }
    }

    @Override
    protected void exitMultiSelectMode() {
        // Outside selective upload the base state is reset and any action mode is finished, which
        // runs onDestroyActionMode; in selective upload only the screen's multiselect mode is
        // turned off and the base method is not called.
        if(!(this instanceof SelectiveUploadViewController)) {
            super.exitMultiSelectMode();
            if(getActionMode() != null) {
                getActionMode().finish();
            }
        } else {
            AndroidSelectiveUploadScreen screen =
                    (AndroidSelectiveUploadScreen)view.getContainerUiScreen();
            screen.enableMultiselectMode(false);

        }
        // The hook runs in both branches, after the UI has been updated.
        onExitMultiSelectMode();
    }

    protected void onExitMultiSelectMode() {
        // Blank implementation
        // Subclasses can add specific implementations
    }

    protected String getAddToLabelMenuItemTitle() {
        // The plugin tag is passed as the source, so the localized title names the kind of media
        // being labelled.
        return localization.getLanguageWithSource("multiselect_btnAddToLabel", refreshablePlugin.getTag());
    }

    protected String getRemoveFromLabelMenuItemTitle() {
        String sourceTag = refreshablePlugin.getTag();
        // The label origin is used as the name in the title; a label filter must be set, which
        // updateActionBarActions checks before calling.
        String labelName = getLabelFilter().getOrigin();
        return localization.getLanguageWithSuffixes("multiselect_btnRemoveFromLabel", sourceTag, labelName);
    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return localization.getLanguage("family_btnPostToFamilyHub");
    }

    protected String getPostToBlogHubMenuItemTitle() {
        return localization.getLanguage("blogpost_post_to_blog");
    }

    protected String getSaveMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnSave", refreshablePlugin.getTag());
    }

    protected void postToBlogHubSelected() {
        // Builds a handler with the controller's display manager and posts the selected ids of the
        // current plugin, giving it the hosting activity.
        DisplayManager displayManager = controller.getDisplayManager();
        PostToBlogHandler postToBlogHandler =
                new PostToBlogHandler(displayManager, localization);
        postToBlogHandler.postItemsToBlog(getSelectedItemsIds(),
                refreshablePlugin, ((AndroidFullSourceView) view).getActivity());
    }

    protected String getItemNotSelectableErrorMessage(Tuple itemTuple, long maxItemSizeToAttach) {
        // Returns null, meaning selectable, unless the limit is positive and the item's size
        // column exceeds it; a limit of zero or less, or an undefined size, never blocks. With a
        // limit of 10 and a size of 12 in the same units, the message is returned with ${MAX_SIZE}
        // replaced by the limit formatted with the MB or GB unit.
        if (maxItemSizeToAttach > 0) {
            int sizeColumnIndex = itemTuple.getColIndexOrThrow("size");
            Long size = itemTuple.getLongFieldOrNullIfUndefined(sizeColumnIndex);

            if (size != null && size > maxItemSizeToAttach) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "The item is not selectable because it exceeds its max size");
                }
                String message = localization.getLanguageWithSource("multiselect_cannot_select_for_size", refreshablePlugin.getTag());
                return StringUtil.replaceAll(message, "${MAX_SIZE}",
                        StringUtil.getFormattedSize(maxItemSizeToAttach,
                                localization.getLanguage("accountsettings_unitsMB"),
                                localization.getLanguage("accountsettings_unitsGB")));
            }
        }
        return null;
    }

    @Override
    public void cancelFilter() {
        super.cancelFilter();
    }

    /**
     * Action mode callback for multiselect: creation stores the mode and menu on the controller
     * and fills the menu, clicks are dispatched to the controller's actions, and destruction
     * clears the mode and turns multiselect off.
     */
    protected class MultiselectCallback extends BusNotifiedActionModeCallback {

            // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Stored first so that updateActionBarActions, title updates and later clicks can
            // reach this mode and its menu.
            setMenu(menu);
            setActionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();
            boolean isEditPictureAccountScreen = view.getContainerUiScreen()
                instanceof AndroidEditPictureAccountScreen;
            // The edit-picture screen gets its extra action items in addition to the shared
            // multiselect menu inflated next.
            if(isEditPictureAccountScreen) {
                inflater.inflate(R.menu.menu_actionmode_edit_picture_account, menu);
            }
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);
            mode.setTitle(computeActionBarTitle());
            // Entering multiselect is tracked only for Android full-source views and not on the
            // edit-picture screen.
            if((view instanceof AndroidFullSourceView) && !isEditPictureAccountScreen) {
                // it counts all possible entrances in multiselect mode from different media types
                // like download, native or online albums or highlights, image explorer, etc..
                String trackedAction = localization.getLanguage("monitor_tag_generic_actions_multiselect");
                view.reportToMonitor(trackedAction);
            }
            // The base callback runs after the menu has been filled; returning true lets the
            // action mode start.
            super.onCreateActionMode(mode, menu);

            return true;
        }

            // Called each time the action mode is shown. Always called after
            // onCreateActionMode,
            // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

            // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action except delete, play, select all and select none needs the network;
            // without it a message is shown, the mode is closed and the click is reported as not
            // handled.
            if(item.getItemId() != R.id.menuid_multiselect_delete // avoid background operations when delete in progress
                && item.getItemId() != R.id.menuid_multiselect_play
                && item.getItemId() != R.id.menuid_multiselect_selectall
                && item.getItemId() != R.id.menuid_multiselect_selectnone) {
                if (!PlatformFactory.createNetworkStatus().isConnected()) { // if network not available show error and return:
                    Screen source = (Screen)view.getContainerUiScreen();
                    displayManager.showMessage(source, localization.getLanguage("no_connection_toast"));
                    mode.finish();
                    return false;
                }
            }
            else if(item.getItemId() == R.id.menuid_multiselect_delete) {
                // Offline delete goes on only when no selected item is remote; the first remote
                // item found shows the message, closes the mode and stops the delete.
                if (!PlatformFactory.createNetworkStatus().isConnected()) { // if network not available check if contains remote item and in this case show error and return:
                    for (Long tupleId : getSelectedItemsIds()) {
                        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(tupleId,getDataTable());
                        if(MediaMetadataUtils.isRemoteItem(tuple)) {
                            Screen source = (Screen)view.getContainerUiScreen();
                            displayManager.showMessage(source, localization.getLanguage("no_connection_toast"));
                            mode.finish();
                            return false;
                        }
                    }
                }
            }
            switch (item.getItemId()) {
                case R.id.menuid_get_link: {
                    int selectedItemsCount = getSelectedItemsCount();
                    // Get link is refused above 250 selected items: 251 shows the limit message,
                    // returns false and leaves the mode open.
                    if (selectedItemsCount > MAX_NUMBER_ITEMS) {
                        showTooManyItemsSelectedMessage();
                        return false;
                    }
                    getLink();
                    return true;
                }
                case R.id.menuid_multiselect_delete:
                    return deleteSelectedItems();
                case R.id.menuid_multiselect_play: {
                    // Play copies the selection into a new vector for its provider, starts the
                    // previewer at the first selected id and then closes the mode.
                    Vector<Long> items = new Vector<Long>(selectedItemsIds);
                    ItemIdArrayQueryResultProvider queryResultProvider = new ItemIdArrayQueryResultProvider(items);
                    queryResultProvider.atItemId(items.get(0));
                    Previewer previewer = new Previewer(refreshablePlugin, controller);
                    previewer.open(queryResultProvider, -1, null);
                    mode.finish();
                    return true;
                }
                case R.id.menuid_multiselect_selectall:
                    selectAllItems();
                    return true;
                case R.id.menuid_multiselect_selectnone:
                    unselectAllItems();
                    return true;
                case R.id.menuid_multiselect_fullsource_download: {
                    if (view instanceof AndroidFullSourceView) {
                        String trackedAction = controller.getLocalization().getLanguage("monitor_tag_generic_actions_save_to_device");
                        view.reportToMonitor(trackedAction);
                    }
                    // Save closes the mode only when something is selected; with no selection it
                    // shows a message and keeps the mode open.
                    int selectedItemsCount = getSelectedItemsCount();
                    if (selectedItemsCount > 0) {
                        Vector itemsToDownload = new Vector();
                        itemsToDownload.addAll(getSelectedItemsIds());
                        saveItems(itemsToDownload);
                        mode.finish();
                    } else {
                        displayManager.showMessage(
                                controller.getMainScreenController().getMainScreen(),
                                localization.getLanguage("option_download_selected_with_no_item"));
                    }

                    return true;
                }
                case R.id.menuid_share: {
                    // The share submenu is rebuilt on each click: it is cleared, the blog and
                    // family entries are appended when allowed, then the helper sets up the common
                    // share entries.
                    MenuItem shareMenuItem = menu.findItem(R.id.menuid_share);
                    shareMenuItem.getSubMenu().clear();
                    menuAppendPostToBlog(shareMenuItem.getSubMenu());
                    menuAppendPostToFamily(shareMenuItem.getSubMenu());
                    ShareSubmenuHelper.setupShareMenu(shareMenuItem, ((AndroidFullSourceView)view).getActivity());
                    return true;
                }
                case R.id.menuid_share_via:
                    // Share via, post to family, post to blog and remove-from-label each close the
                    // mode after starting their action.
                    sendTo();
                    mode.finish();
                    return true;
                case R.id.menuid_post_to_family:
                    reportPostToFamilyToMonitor();
                    postToFamilyHubSelected();
                    mode.finish();
                    return true;
                case R.id.menuid_post_to_blog:
                    postToBlogHubSelected();
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_addtolabel:
                    // Add to label keeps the mode open, unlike remove from label.
                    addToLabelsSelected();
                    return true;
                case R.id.menuid_multiselect_removefromlabel:
                    removeFromLabelsSelected();
                    mode.finish();
                    return true;
                case R.id.menuid_selectpicture_confirm:
                    // Confirming a picture puts its thumbnail path, which is null unless exactly
                    // one item is selected, into the result intent and closes the edit-picture
                    // screen.
                    final AndroidEditPictureAccountScreen screen = (AndroidEditPictureAccountScreen)view.getContainerUiScreen();
                    Intent result = new Intent();
                    result.putExtra(PICTURE_SELECTED_EXTRA, getSelectedItemThumbnailUrl());
                    screen.setResult(11, result);
                    screen.finish();
                    return true;
                default:
                    // Unhandled items close the mode and fall through to return false.
                    mode.finish();
            }
            return false;
        }

        private String getSelectedItemThumbnailUrl() {
            // Returns the thumbnail_path of the single selected item, or null when the selection
            // is not exactly one item or its row is missing.
            if(selectedItemsIds.size() == 1) {
                Long itemId = selectedItemsIds.firstElement();
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
                if(tuple != null) {
                    int thumbnailUrlColIndex = tuple.getColIndexOrThrow("thumbnail_path");
                    return tuple.getStringFieldOrNullIfUndefined(thumbnailUrlColIndex);
                }
            }
            return null;
        }

            // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the mode first sends later title updates to the action bar; multiselect is
            // turned off directly rather than through exitMultiSelectMode, which would finish the
            // mode again.
            setActionMode(null);
            setMultiSelectEnabled(false);
            super.onDestroyActionMode(mode);
        }

        private boolean deleteSelectedItems() {
            if (view instanceof AndroidFullSourceView) {
                String trackedAction = controller.getLocalization().getLanguage("monitor_tag_generic_actions_delete");
                view.reportToMonitor(trackedAction);
            }
            ItemPlayer player = refreshablePlugin.getItemPlayer();
            int status = player.getStatus();
            // the player is playing or paused
            if (status == 2 || status == 1) {
                // Deletion is refused when the player's current item is among the selected ones
                // while it plays or is paused; the message is shown and false is returned.
                Long playerItem = player.getCurrentItem().getId();
                if (selectedItemsIds.contains(playerItem)) {
                    displayManager.showMessage((Screen)view.getContainerUiScreen(), controller.getLocalization().getLanguage("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }
            // The selection is copied into a new vector before prompting, so the dialog works on
            // the ids as they are now; an empty selection skips the prompt but still returns true.
            if (!selectedItemsIds.isEmpty()) {
                Vector<Long> items = new Vector<Long>();
                items.addAll(selectedItemsIds);
                DeleteDialogController deleteDialogController;
                deleteDialogController = new DeleteDialogController(items, refreshablePlugin,
                        (Screen) view.getContainerUiScreen(), controller);
                // The runnable given to the prompt finishes the mode on the UI thread and then
                // broadcasts a configuration change message for this plugin on the bus.
                deleteDialogController.promptItemDeletion(new Runnable() {
                    @Override
                    public void run() {
                        view.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mode != null) {
                                    mode.finish();
                                }
                            }
                        });
                        final Configuration.ConfigurationChangeMessage message =
                                new Configuration.ConfigurationChangeMessage();
                        message.setType(4);
                        message.setRefreshablePlugin(refreshablePlugin);
                        BusService.sendMessage(message);
                    }
                }
                );
            }
            return true;
        }
    }
}
