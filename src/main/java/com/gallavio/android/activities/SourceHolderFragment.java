/*
 * Shows one gallery item full screen in a zoomable image view and builds the item's top and bottom
 * menus, running save, edit, share, favourite, album, family, blog and delete actions on it. The
 * item id and refreshable plugin id come from the fragment arguments, and the plugin and
 * SourceHolderFragmentController are both created lazily from them and reused. A representation
 * handed to setResource is drawn at once, and a better remote version, if there is one, is fetched
 * by a background task once the view exists. Favourite changes update the menu at once but are
 * written through FavoriteHelper only after a delay, and a pending write runs early when the
 * fragment stops. Network progress events from the controller drive a bar under the status bar,
 * subscribed on attach and disposed on detach.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.photoeditor.PhotoEditorManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.PostToBlogHandler;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemStateHandler;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.dal.EditPictureFeatureCompat;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.metadata.MetadataType;
import com.gallavio.storage.Tuple;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.SerializedExecutor;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The fragment to show a fullscreen image/video
 */
public class SourceHolderFragment extends BasicFragment
    implements FaceDetectionView, BaseItemPreviewerActivity.ShareMenuHandler {

    /**
     * Argument and saved-state keys; getItemId, getRefreshablePlugin, itemBelongToLabel and
     * getLabelId read them back from getArguments, so arguments must be set before those run.
     */
    public static final String ITEM_ID = "item_id";
    public static final String REFRESHABLE_PLUGIN_ID = "refreshable_plugin_id";
    public static final String LABEL_ID = "labelId";
    public static final String ITEM_BELONG_TO_LABEL = "itemBelongToLabel";

    public static final String SET_ZOOMABLE = "setZoomable";
    public static final String RESOURCE = "resource";

    public static final String SET_RESOURCE_NUMBER = "setResourceNumber";
    /**
     * Sentinel used by parseArguments when the resource number key is absent.
     */
    public static final int DEFAULT_RESOURCE_NUMBER = -1;

    public static final String ITEM_MEDIA_TYPE = "item_media_type";

    /**
     * Request code passed through PhotoEditorManager.showEditorForImage with this fragment, and
     * matched again in onActivityResult to import the edited picture.
     */
    public static final int EDIT_PICTURE_REQUEST_CODE = 4;

    private static final String TAG_LOG = "SourceHolderFragment";

    /**
     * Read from the arguments by setArguments and again from saved state in onCreate, and handed
     * to the image view in onViewCreated.
     */
    private boolean isZoomable;

    /**
     * Holds the drawn representation: drawBitmap accepts a Box wrapping an Integer drawable id or
     * a String URI, and onSaveInstanceState keeps only Integer or String values.
     */
    private Object resource = null;
    /**
     * Kept from the last setResource call; when present at onViewCreated a RemoteVersionUpdater
     * fetches it in the background.
     */
    private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;
    private int resourceNumber = DEFAULT_RESOURCE_NUMBER;

    private GallavioSubsamplingScaleImageView zoomableImageView;
    private ProgressBar progressBar;
    /**
     * True while the system UI is not in fullscreen mode; the network bar is shown only when this
     * and networkProgressVisible are both true.
     */
    private boolean isUiVisible;

    protected View infoPanel;
    protected JITTipsController jitTipsController;
    /**
     * Tells FavoriteHelper whether mMenu is the bottom bar menu or the top options menu, since the
     * two use different favourite item ids.
     */
    protected boolean mIsBottomBarMenuActive;

    private RefreshablePlugin refreshablePlugin;
    /**
     * Whichever menu was last created holding favourite items; invalidateFavoriteItem and the
     * share menu calls do nothing until it is set.
     */
    protected Menu mMenu;
    /**
     * Set while a delayed favourite write is queued on mItemUpdateHandler; it stops a second write
     * being queued and makes setupFavoriteItemState trust the controller over the stored tuple.
     */
    private boolean mIsTaskAlreadyPosted;
    private boolean mIsShareMenuOpened;
    private boolean isBlogEnabled = false;
    private boolean isEditPictureEnabled = false;
    private Handler mItemUpdateHandler;
    private Runnable mUpdateTask;
    private ProgressBar networkProgressBar;
    private Disposable networkProgressDisposable;
    private boolean networkProgressVisible = false;

    private AddToLabelHandler addToLabelHandler;
    /**
     * Shared by every instance; built once in the static block and left null below Honeycomb,
     * where RemoteVersionUpdater falls back to execute().
     */
    private static SerializedExecutor serializedExecutor;
    protected SourceHolderFragmentController sourceHolderFragmentController;
    /** Public default constructor required by Android */
    public SourceHolderFragment() {
        // The no-argument Handler binds to the Looper of the thread running this constructor, and
        // the delayed favourite write later runs on that thread.
        super();

        // Default values for these 2 properties
        Bundle args = getArguments();
        mItemUpdateHandler = new Handler();
        if (args != null) {
            isZoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "New " + this + " with resourceNumber=" + resourceNumber);
        }

        jitTipsController = new JITTipsController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same keys are written by onSaveInstanceState, so a recreated fragment gets back its
        // zoom flag and resource number; a null bundle leaves the values from setArguments.
        parseArguments(savedInstanceState);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "(Re)created " + this + " with resourceNumber=" + resourceNumber);
        }

        setHasOptionsMenu(true);

        // Enable blog posting once the blog data is available
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST)) {
            // isBlogEnabled only turns true when the blog domain emits a blog, and
            // menuAppendPostToBlog checks it each time the share submenu is built.
            cd().add(CompositionRoot.getBlogDomain()
                    .getBlog()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blog -> isBlogEnabled = true, RXUtils.LOG_ERROR));
        }
        // Offer Edit once photo editing is known to be supported
        cd().add(EditPictureFeatureCompat.getInstance().isEditPictureFeatureSupported()
                .subscribe(enabled -> {
                    // The flag is read in onPrepareMenu, so the menu is invalidated for the Edit
                    // item to show or hide with the new value.
                    isEditPictureEnabled = enabled;
                    supportInvalidateOptionsMenu();
                }, RXUtils.LOG_ERROR));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreateView() " + this);
        }

        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onStop() {
        // A queued favourite write is taken off its 3000 ms delay and posted to run as soon as
        // possible, so the chosen state is saved without waiting for the rest of the delay.
        if (mIsTaskAlreadyPosted) {
            mItemUpdateHandler.removeCallbacks(mUpdateTask);
            mItemUpdateHandler.post(mUpdateTask);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Family items get no menu inflated here; their actions come from the family bottom menu
        // in onCreateBottomOptionsMenu.
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family, menu);
        }

        // The cast item, when the menu holds one, is shown only if the current user owns the item
        // and the plugin supports casting it.
        MenuItem menuItem = MenuCastController.changeMenuVisibility(menu, getCastController());
        if (menuItem != null) {
            if (!isUserTheOwnerOfCurrentItem()) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(getRefreshablePlugin().supportsItemCast());
            }
        }

        // The top menu becomes the favourite target only when it has the favourites item, which it
        // can only have when the not-family menu was inflated.
        if (menu.findItem(R.id.menuid_favorites) != null) {
            mMenu = menu;
            mIsBottomBarMenuActive = false;
        }
    }

    /**
     * Indicates if this fragment is going to display a family item
     * @return true if the item to be displayed belongs to family
     */
    public boolean isFamily() {
        // Compares the plugin id read from the arguments with the family plugin id.
        return getRefreshablePlugin().getId() == RefreshablePluginManager.FAMILY_ID;
    }

    public boolean isMediaAllowedToPostInBlog() {
        // True only for items whose metadata type is picture or video; a missing metadata row
        // gives false.
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        boolean isMediaAllowedToPostInBlog = false;
        if (tuple != null) {
            String mediaType = MediaMetadataUtils.getMediaMetadataType(tuple);
            return (MetadataType.PICTURE.getName().equals(mediaType)
                    || MetadataType.VIDEO.getName().equals(mediaType));
        }
        return isMediaAllowedToPostInBlog;
    }

    public boolean isUserTheOwnerOfCurrentItem() {
        // The tuple can be null when the item has left the metadata table; it is passed to
        // MediaMetadataUtils as it is.
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        return MediaMetadataUtils.isCurrentUserTheOwner(tuple);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Refreshes the favourite icons before the rest of the menu is prepared; onPrepareMenu
        // runs the same check again for non-family items.
        setupFavoriteItemState();
        onPrepareMenu(menu);
    }

    public boolean isXCloudItem(Tuple item) {
        // The xcloud items are the ones that are not OneMediaHub items
        return !MediaMetadataUtils.isOneMediaHubItem(item);
    }

    /**
     * Shared by the top menu and the bottom menu; items a menu lacks are skipped by showMenuItem
     * and hideMenuItem, so one set of rules serves both.
     */
    private void onPrepareMenu(Menu menu) {
        // When the metadata row is gone, every item keeps the visibility it already had.
        if (!isItemStillThere()) {
            // The item is no longer available
            return;
        }

        // An item already queued in the pending download repository keeps Save hidden, so it
        // cannot be queued twice.
        if ( isRemoteOnlyItem() && !isPendingDownload()) {
            // Show the Save To gallery button only on remote only items that are not a pending download
            showMenuItem(menu, R.id.menuid_savetogallery);
        } else {
            hideMenuItem(menu, R.id.menuid_savetogallery);
        }

        if (isFamily()) {
            // In the family hub the user can remove their own item or import someone else's, never
            // both at once.
            if (isMyFamilyItem()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
                hideMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
                hideMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            }
        } else {
            // Favorites only make sense in hubs (not in family)
            setupFavoriteItemState();
        }

        // only Show Add to Album, Delete Image buttons on items that belong to me
        if (isUserTheOwnerOfCurrentItem()) {
            showMenuItem(menu, R.id.menuid_fragment_add_to_album);
            showMenuItem(menu, R.id.menuid_delete);
        } else {
            hideMenuItem(menu, R.id.menuid_fragment_add_to_album);
            hideMenuItem(menu, R.id.menuid_delete);
        }

        // Edit only on pictures, once photo editing is known to be supported
        hideMenuItem(menu, R.id.menuid_fragment_edit);
        // Edit is hidden first, then shown only when photo editing support has been reported in
        // onCreate and the current item's metadata type is picture.
        if (isEditPictureEnabled && MetadataType.PICTURE.getName().equals(MediaMetadataUtils.getMediaMetadataType(getCurrentItemTuple()))) {
            showMenuItem(menu, R.id.menuid_fragment_edit);
        }
    }

    /**
     * True when a metadata row for the item id still exists in the plugin's table.
     */
    private boolean isItemStillThere() {
        Tuple result = null;
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        if (tuple != null) {
            result = tuple;
        }
        return result != null;
    }

    @Override
    public boolean isShareMenuOpened() {
        return mIsShareMenuOpened;
    }

    @Override
    public void openShareMenu() {
        // Runs the share item's action on the stored menu, which routes through
        // onOptionsItemSelected and builds the share submenu.
        if (mMenu != null) {
            mMenu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        }
    }

    @Override
    public void closeShareMenu() {
        if (mMenu != null) {
            mMenu.close();
        }
    }

    @Override
    public void setShareMenuClosedIfNeeded(Menu subMenu) {
        // sub menu's parent is only set if the sub menu has been created by the share popup menu
        if (subMenu instanceof SubMenuBuilder) {
            Menu parentMenu = ((SubMenuBuilder) subMenu).getParentMenu();
            // Only a submenu whose parent's first item is the share item counts; for example
            // closing the share popup resets mIsShareMenuOpened, while closing another submenu
            // leaves it as it was.
            if (parentMenu.size() > 0
                    && R.id.menuid_fragment_share == parentMenu.getItem(0).getItemId()) {
                mIsShareMenuOpened = false;
            }
        }
    }

    private boolean isPendingDownload() {
        // Looks up the item by both item id and plugin id, so the same id queued under another
        // plugin does not count.
        return Controller.getInstance().getPendingDownloadRepository()
                .contains(getItemId(), getRefreshablePlugin().getId());
    }

    private boolean isRemoteOnlyItem() {
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        return MediaMetadataUtils.isRemoteOnlyItem(tuple);
    }

    /**
     * check if item belongs to myfamily
     * @return true if so, else false
     */
    protected boolean isMyFamilyItem() {
        // Compares the family item's owner with the user id from the current profile.
        Configuration config = Controller.getInstance().getConfiguration();
        FamilyItemsMetadata metadata = new FamilyItemsMetadata();
        String userId = config.getProfileModel().getUserid();
        return metadata.isOwnedBy(getItemId(), userId);
    }

    /**
     * hide the corresponding menu item
     * @param menu the {@link Menu}
     * @param itemId the item id
     */
    protected void hideMenuItem(Menu menu, int itemId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * show the corresponding menu item
     * @param menu the {@link Menu}
     * @param itemId the item id
     */
    protected void showMenuItem(Menu menu, int itemId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    //Returns the localization used by this fragment
    protected Localization getLocalization() {
        return getController().getLocalization();
    }

    //Returns the controller used by this fragment
    protected Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Returns the reference to the refreshable plugin managing this fragment.
     */
    protected RefreshablePlugin getRefreshablePlugin() {
        // Resolved once from the plugin id argument and cached; several methods read the field
        // directly afterwards, so this getter must have run before them.
        if (refreshablePlugin == null) {
            refreshablePlugin = getController().getRefreshablePluginManager().getRefreshablePlugin(
                    getArguments().getInt(REFRESHABLE_PLUGIN_ID));
        }
        return refreshablePlugin;
    }

    /**
     * Gets the item id of the item being displayed
     * @return the item id
     */
    protected Long getItemId() {
        // Bundle.getLong gives 0 when the key is missing.
        Bundle args = getArguments();
        return args.getLong(ITEM_ID);
    }

    private boolean itemBelongToLabel() {
        Bundle args = getArguments();
        return args.getBoolean(ITEM_BELONG_TO_LABEL, false);
    }

    protected long getLabelId() {
        Bundle args = getArguments();
        // 0 when no label id was passed.
        return args.getLong(LABEL_ID, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selection, including one from the share submenu via setupShareSubmenuHandlers, first
        // marks the share menu as closed; the share case sets it open again.
        mIsShareMenuOpened = false;
        Long itemId = getItemId();
        // Handled actions return true; add to album and save to gallery break out of the switch
        // and reach return false after starting their action.
        switch (item.getItemId()) {
            case R.id.menuid_delete:
                // Prompt for item deletion
                handleDeleteButton();
                return true;
            case R.id.menuid_fragment_mark_favorite:
            case R.id.menuid_fragment_mark_non_favorite:
            case R.id.menuid_non_favorites:
            case R.id.menuid_favorites:
                onFavoritePressed();
                return true;
            case R.id.menuid_fragment_add_to_album:
                addToLabelButtonSelected();
                break;
            case R.id.menuid_fragment_edit:
                // The editor gets the picture on the device; a cloud picture is downloaded first, as Save does,
                // and while it downloads Edit does nothing more; a failed download waiting for its retry is asked again
                if (isRemoteOnlyItem()) {
                    // The pending download record decides the case: none or a failed one starts a
                    // download, while one still in progress leaves Edit with nothing to do.
                    PendingDownload pending = Controller.getInstance().getPendingDownloadRepository()
                            .get(getItemId(), getRefreshablePlugin().getId());
                    if (pending == null || pending.isFailed()) {
                        // The download's end comes on failure too: the editor opens only on the item's file on the
                        // device, else the user is told
                        handleDownloadWithCallbacks(null, () -> {
                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            // The lambda is passed as the onError argument, so it checks the
                            // item_path file on the device and opens the editor only when that
                            // file exists, otherwise showing the generic error message.
                            if (Controller.getInstance().getMediaUtils()
                                    .itemExists(MediaMetadataUtils.getItemStringValue("item_path", getCurrentItemTuple()))) {
                                // runOnUiThread hands the editor start to the main thread.
                                activity.runOnUiThread(this::showEditor);
                            } else {
                                getController().getDisplayManager().showMessage((Screen) activity,
                                        getLocalization().getLanguage("error_code__generic"));
                            }
                        });
                    }
                } else {
                    showEditor();
                }
                jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_EDIT);
                return true;
            case R.id.menuid_fragment_info:
                // The info panel stub is inflated once on first use and the inflated view is
                // reused afterwards.
                if (infoPanel == null) {
                    infoPanel = ((ViewStub) getView().findViewById(R.id.stub_infopanel)).inflate();
                }
                // Details are rebuilt every time the Info item is pressed, so they follow the
                // current metadata.
                setDetailsOnView(infoPanel);
                toggleInfoPanel(infoPanel);
                return true;
            case R.id.menuid_fragment_share:
            case R.id.menuid_share:
                setupShareSubmenu(item);
                mIsShareMenuOpened = true;
                jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE);
                return true;
            case R.id.menuid_share_via:
                // The share event carries the item source and cloud extras before the native
                // chooser is opened.
                HashMap<String, String> shareMap = getHashmapWithItemSourceAndCloud();
                MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.SHARE.toString(), shareMap);
                // Start the activity to choose the target
                getSourceHolderFragmentController().sendToNativeApps((Screen) getContainerUiScreen());
                return true;
            case R.id.menuid_get_link:
                getSourceHolderFragmentController().getLinkButtonSelected();
                return true;
            case R.id.menuid_post_to_blog:
                // Post to blog
                if (itemId != null) {
                    DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                    PostToBlogHandler postToBlogHandler =
                            new PostToBlogHandler(displayManager, getLocalization());

                    Set<Long> itemIds = Collections.singleton(itemId);
                    // Reads the refreshablePlugin field directly, which getRefreshablePlugin
                    // filled when the menu was prepared.
                    postToBlogHandler.postItemsToBlog(itemIds, refreshablePlugin, getActivity());
                }
                return true;
            case R.id.menuid_post_to_family: {
                // Post to family
                if (itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                    Vector<Long> id = new Vector<>();
                    id.add(itemId);
                    handler.postItemsToFamilyHub(id, getRefreshablePlugin(), (Screen) getActivity());

                    reportPostToFamilyToMonitor();
                }
                return true;
            }
            case R.id.menuid_savetogallery:
                handleSaveToGallery();
                break;
            case R.id.menuid_singleitem_importToMyAccount: {
                if (itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    Vector<Long> ids = new Vector<>();
                    ids.add(itemId);
                    FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                    handler.importItemsToMyAccount(ids, (Screen) getActivity());
                }
                return true;
            }
            case R.id.menuid_singleitem_removeFromFamilyHub: {
                if (itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                    handler.removeFromFamilyHub(itemId, (Screen) getActivity());
                    reportRemoveFromFamilyToMonitor();
                }
                return true;
            }
        }
        return false;
    }

    private void showEditor() {
        // Builds a file URI from the current item's path on the device and passes this fragment so
        // the result returns to onActivityResult with EDIT_PICTURE_REQUEST_CODE.
        PhotoEditorManager.getInstance(getRefreshablePlugin()).showEditorForImage(
                Uri.fromFile(new File(MediaMetadataUtils.getItemPath(getCurrentItemTuple()))), this, getContext());
    }

    private void handleSaveToGallery() {
        // On success the menu is invalidated so onPrepareMenu checks Save To gallery again against
        // the item's new download state.
        Runnable onSuccess = () -> supportInvalidateOptionsMenu();
        handleDownloadWithCallbacks(onSuccess, null);
    }

    /**
     * Does nothing but show the no-connection message when offline; otherwise it reports the
     * download and saves this one item, calling whichever of the two callbacks the save handler
     * reaches.
     */
    protected void handleDownloadWithCallbacks(Runnable onSuccess, Runnable onError) {
        if (isConnectionAvailableOrDisplayMessage()) {
            reportDownloadToMonitor();

            Vector<Long> ids = new Vector<>();
            ids.addElement(getItemId());

            SaveItemsHandler itemsHandler = new SaveItemsHandler(getRefreshablePlugin(), Controller.getInstance());
            // The second argument is the inverse of the plugin's forced download location setting.
            itemsHandler.saveItems(ids, !getRefreshablePlugin().getForceSelectionOfDownloadLocation(),
                                   (Screen) getActivity(), onSuccess, onError);
        }
    }

    private void onFavoritePressed() {
        // The controller toggles its favourite state first, and the menu is redrawn from that new
        // state before the delayed write is queued.
        getSourceHolderFragmentController().onFavoritePressed();
        invalidateFavoriteItem(getSourceHolderFragmentController().isItemMarkedAsFavorite());
        postDelayedIsItemFavoriteCheck(getItemId());
        // Both menus hold favourite items: each is prepared again with the new state
        supportInvalidateOptionsMenu();
        jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }

    /**
     * Only one write is queued at a time; for example three taps within 3000 ms queue one task,
     * which reads the controller state when it runs and so saves the state after the third tap.
     */
    private void postDelayedIsItemFavoriteCheck(final long itemId) {
        if (!mIsTaskAlreadyPosted) {
            mIsTaskAlreadyPosted = true;
            mUpdateTask = new Runnable() {
                @Override
                public void run() {
                    FavoriteHelper.markItemAsFavoriteIfNeeded(itemId, getRefreshablePlugin(), getSourceHolderFragmentController().isItemMarkedAsFavorite());
                    // Clearing the flag after the write lets the next tap queue a new task and
                    // lets setupFavoriteItemState read the stored tuple again.
                    mIsTaskAlreadyPosted = false;
                }
            };
            mItemUpdateHandler.postDelayed(mUpdateTask, 3000);
        }
    }

    public void invalidateFavoriteItem(boolean isMarkAsFavorite) {
        // Nothing is drawn before a menu holding favourite items exists or while the fragment is
        // not added.
        if (mMenu != null && isAdded()) {
            final MenuItem favoriteMenuItem = FavoriteHelper.getFavoriteMenuItem(mMenu, mIsBottomBarMenuActive);
            final MenuItem nonFavoriteMenuItem = FavoriteHelper.getNonFavoriteMenuItem(mMenu, mIsBottomBarMenuActive);
            FavoriteHelper.setFavoriteMenuItemsVisibility(getContainerActivity(), isMarkAsFavorite, favoriteMenuItem, nonFavoriteMenuItem);
        }
    }

    private void setupFavoriteItemState() {
        // Family items have no favourite state to show.
        if (getRefreshablePlugin().getId() == RefreshablePluginManager.FAMILY_ID) {
            return;
        }
        // With no write queued, the stored tuple decides; the controller is toggled to match it
        // when the two differ, and the menu shows the stored state.
        if (!mIsTaskAlreadyPosted) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
            if (tuple != null) {
                boolean isFavoriteItem = MediaMetadataUtils.isFavorite(tuple);
                if (isFavoriteItem != getSourceHolderFragmentController().isItemMarkedAsFavorite()) {
                    getSourceHolderFragmentController().onFavoritePressed();
                }
                invalidateFavoriteItem(isFavoriteItem);
            }
        } else {
            // While a write is still queued the tuple does not yet hold the new choice, so the
            // controller's state is shown instead.
            invalidateFavoriteItem(getSourceHolderFragmentController().isItemMarkedAsFavorite());
        }
    }

    private void setupShareSubmenu(MenuItem item) {
        // The submenu is rebuilt on each opening: earlier entries are cleared, the blog and family
        // entries are added when allowed, and the helper adds the remaining share entries.
        item.getSubMenu().clear();
        menuAppendPostToBlog(item.getSubMenu());
        menuAppendPostToFamily(item.getSubMenu());
        ShareSubmenuHelper.setupShareMenu(item, getContext());
        setupShareSubmenuHandlers(item);
    }

    private void setupShareSubmenuHandlers(MenuItem item) {
        // Each entry's click goes back into onOptionsItemSelected, so submenu actions share the
        // main switch.
        for (int i = 0; i < item.getSubMenu().size(); i++) {
            item.getSubMenu().getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
        }
    }

    /** Handles the activity result from a concluded activity */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AddToLabelHandler.PICK_LABEL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked album adds the item to it, while a request to create a new album makes
                // one from the extras; other extras are ignored.
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    ActivityResultUtils.addItemsToLabelWithDataFromExtra(
                            data, (Screen)getActivity(), getController());
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    ActivityResultUtils.createNewLabelWithDataFromExtra(
                            data, (Screen)getActivity(), getController());
                }
            }
        }
        // The edited copy becomes a new item, in the album the picture was opened from
        if (requestCode == EDIT_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The label id is the current album when the item was opened from one and 0 otherwise;
            // the current tuple is passed along with the result.
            PhotoEditorManager.getInstance(getRefreshablePlugin()).handleEditImageResult(data, getContext(),
                    itemBelongToLabel() ? getLabelId() : 0,
                    new LabelActionsHandler(getController(), getRefreshablePlugin(), (Screen) getActivity()),
                    getCurrentItemTuple());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Show the list of albums
    public void addToLabelButtonSelected() {
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> ids = new Vector<>(1);
            ids.add(getItemId());
            addToLabelHandler = new AddToLabelHandler(getRefreshablePlugin(), Controller.getInstance());
            // The album picker is told the current album, or -1 when the item was not opened from
            // an album.
            addToLabelHandler.handlePromptLabelPickerForItems(ids, this, itemBelongToLabel() ? getLabelId() : -1);
        }
    }

    private void handleDeleteButton() {
        // Delete the item
        deleteCurrentItem();
        // The delete event is reported as soon as the dialog is prompted, before the user
        // confirms.
        HashMap<String, String> deleteEventData = getHashmapWithItemSourceAndCloud();
        MonitorReporterUtils.reportEvent(getLocalization().getLanguage("monitor_tag_generic_actions_delete"), deleteEventData);
    }

    /**
     * Prompts deletion options for the current item
     */
    protected void deleteCurrentItem() {
        Vector<Long> ids = new Vector<>();
        ids.add(getItemId());

        DeleteDialogController deleteDialogController = new DeleteDialogController(ids, getRefreshablePlugin(), (Screen)getActivity(), getController());
        // The callback given to the delete dialog does nothing.
        deleteDialogController.promptItemDeletion(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    protected void supportInvalidateOptionsMenu() {
        // The call is skipped when the fragment is not attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reports a new session to the monitor framework for the current open item.
     * If the request comes from the info panel request, the additional tag will
     * be appended to the result
     * @param fromInfoPanelRequest is it from the info panel?
     */
    protected void reportSessionToMonitor(boolean fromInfoPanelRequest) {
        Controller controller = getController();
        // Nothing is reported when there is no controller or the monitor is off or not allowed by
        // the user.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            Monitor monitor = controller.getMonitor();

            if (fromInfoPanelRequest) {
                Localization loc = getLocalization();

                String tag = loc.getLanguage("monitor_tag_activity_androidinfopage");
                HashMap<String,String> extras = new HashMap<String,String>();
                extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                        loc.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
                monitor.onActivityResumed((Screen)getContainerUiScreen(), tag, extras);

            } else {
                monitor.onActivityResumed((Screen)getContainerUiScreen());
            }
        }
    }

    private void menuAppendPostToFamily(SubMenu menu) {
        // The family entry is added only when a family exists, and its click is routed through
        // setupShareSubmenuHandlers to the post-to-family case.
        if (FamilyHelper.getInstance().familyExists()){
            menu
                    .add(0, R.id.menuid_post_to_family, 0,
                            getPostToFamilyHubMenuItemTitle())
                    .setIcon(R.drawable.ic_action_menu_pin);
        }
    }

    private void menuAppendPostToBlog(SubMenu menu) {
        // Blog posting needs both the blog loaded in onCreate and a picture or video item.
        if (isBlogEnabled && isMediaAllowedToPostInBlog()) {
            menu
                    .add(0, R.id.menuid_post_to_blog, 0,
                            getPostToBlogHubMenuItemTitle())
                    .setIcon(R.drawable.sidemenu_blog);
        }
    }

    protected String getPostToBlogHubMenuItemTitle(){
        return Controller.getInstance().getLocalization().getLanguage("blogpost_post_to_blog");
    }

    protected String getPostToFamilyHubMenuItemTitle(){
        return Controller.getInstance().getLocalization().getLanguage("family_btnPostToFamilyHub");
    }

    private void handleShareOption(ShareDialogOption option) {
        // A null option is ignored and nothing is reported.
        if (option == null) {
            return;
        }
        reportShareToMonitor();
        option.onClick();

    }

    /**
     * Reports the save-to-device event with the item source extra only.
     */
    private void reportDownloadToMonitor() {
        String tag = getLocalization().getLanguage("monitor_tag_generic_actions_save_to_device");
        HashMap<String, String> extras = new HashMap<String, String>();
        addSource(extras);
        MonitorReporterUtils.reportEvent(tag, extras);
    }

    private void reportRemoveFromFamilyToMonitor() {
        String monitorActionTag = getLocalization().getLanguage("monitor_tag_family_remove");
        HashMap<String, String> extras = getHashmapWithSourceAndAction(monitorActionTag);
        String monitorTag = getLocalization().getLanguage("monitor_tag_family_hub");
        MonitorReporterUtils.reportEvent(monitorTag, extras);
    }

    private void reportPostToFamilyToMonitor() {
        String actionPost = getLocalization().getLanguage("monitor_tag_family_post");
        // The family post event carries the action, the source and, when applicable, the face-hint
        // extra.
        HashMap<String, String> postToFamilyExtras = getHashmapWithSourceAndAction(actionPost);
        addFaceDetected(postToFamilyExtras);
        String familyHubTag = getLocalization().getLanguage("monitor_tag_family_hub");
        MonitorReporterUtils.reportEvent(familyHubTag, postToFamilyExtras);
    }

    private void reportShareToMonitor() {
        HashMap<String, String> shareMap = getHashmapWithItemSourceAndCloud();
        addFaceDetected(shareMap);
        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.SHARE.toString(), shareMap);
    }

    /**
     * Adds the extra only when the face hint has been shown for this item id.
     */
    private HashMap<String, String> addFaceDetected(HashMap<String, String> hashMap) {
        Vector<Long> idList = new Vector<>(Arrays.asList(getItemId()));
        if (PlatformFactory.createMediaUtils().isFaceHintHasBeenDisplayedForAnyOf(idList)) {
            hashMap.put(MonitorReporterUtils.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(),"true");
        }
        return hashMap;
    }

    private HashMap<String, String> addCloud(HashMap<String, String> hashMap, Tuple item) {
        hashMap.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.getItemCloud(item));
        return hashMap;
    }

    private HashMap<String, String> addSource(HashMap<String, String> hashMap) {
        // Reads the refreshablePlugin field directly, so getRefreshablePlugin must already have
        // run.
        hashMap.put(MonitorReporterUtils.Extra.ITEM.toString(),
                getLocalization().getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        return hashMap;
    }

    private Tuple getCurrentItemTuple() {
        // The current item comes from the controller, not from a new metadata lookup.
        return getSourceHolderFragmentController().getCurrentItem();
    }

    private HashMap<String, String> getHashmapWithSourceAndAction(String monitorActionTag) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(MonitorReporterUtils.Extra.ACTION.toString(), monitorActionTag);
        return addSource(hashMap);
    }

    private HashMap<String, String> getHashmapWithItemSourceAndCloud() {
        HashMap<String, String> shareMap = new HashMap<>();
        addSource(shareMap);
        addCloud(shareMap, getCurrentItemTuple());
        return shareMap;
    }

    /**
     * Checks if the device has an active internet connection. If not,
     * shows a toast message indicating this.
     *
     * @return true if the connection is available, false otherwise
     */
    protected boolean isConnectionAvailableOrDisplayMessage() {
        // Returns whether a connection exists; when none does, the display manager shows the
        // localized no-connection message on the activity.
        return getController().getDisplayManager()
                .isConnectionAvailableOrDisplayMessage(
                        (Screen)getActivity(),
                        getController().getLocalization().getLanguage("no_connection_toast"));
    }

    protected void toggleInfoPanel(View infoPanel) {
        // Each toggle reports a monitor session: closing reports a plain resume and opening
        // reports the info page tag.
        if (infoPanel.getVisibility() == View.VISIBLE) {
            reportSessionToMonitor(false);
            infoPanel.setVisibility(View.GONE);
        } else {
            reportSessionToMonitor(true);
            infoPanel.setVisibility(View.VISIBLE);

            // Make sure the panel can receive focus and then provide the onKey listener
            // that will dismiss the panel.
            infoPanel.setClickable(true);
            infoPanel.setFocusableInTouchMode(true);
            infoPanel.requestFocus();
            infoPanel.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode ==  android.view.KeyEvent.KEYCODE_BACK) {
                    // Dismiss the infoPanel if back is pressed
                    toggleInfoPanel(v);
                    return true;
                }
                return false;
            });

            // Close the info panel if clicked
            infoPanel.setOnClickListener(this::toggleInfoPanel);
        }
    }

    protected void setDetailsOnView(View view) {
        View layVwItemDetails = view;

        // The name row is put into this text view when one exists, rather than into the list.
        TextView fileNameTextView = getFileNameTextView(view);

        // Remove all the views and add the details
        ViewGroup layVwItemDetailsLayout = (ViewGroup)
                layVwItemDetails.findViewById(R.id.openitem_layitemdetails);
        // Rows from an earlier opening are removed before the current metadata is added.
        layVwItemDetailsLayout.removeAllViews();

        //Used in the easter egg
        ViewGroup panel = layVwItemDetailsLayout;

        //Get the right metadata
        List<MetadataItemInfoFactory.MetadataInfo> metadata = getMetadataInfoList();
        // Rows with an empty value are skipped; name, exported and upload status columns are
        // handled apart, and every other entry becomes a key and value row.
        for(MetadataItemInfoFactory.MetadataInfo info : metadata) {

            // Skip entries without a value
            if (StringUtil.isNullOrEmpty(info.value)) {
                continue;
            }
            View vwItemDetailsView = null;
            if (info.column == null) {
                //Special entry w/o a column identifier
                vwItemDetailsView = createMetadataView(info.key, info.value);
            } else {
                if (info.column.equals("name")) {
                    //The name goes in the attached file text view, not in the list
                    if (fileNameTextView != null) {
                        fileNameTextView.setText(info.value);
                    }
                } else if (info.column.equals("exported")) {
                    //The exported to is handled differently
                    vwItemDetailsView = createPublishedToView(info.key, info.value);
                } else if (info.column.equals("upload_content_status")) {
                    //The upload status is handled differently
                    vwItemDetailsView = createCopyView(info.key, info.value);
                } else {
                    // Default handling
                    vwItemDetailsView = createMetadataView(info.key, info.value);
                }
            }
            if (vwItemDetailsView != null) {
                layVwItemDetails = vwItemDetailsView;
                layVwItemDetailsLayout.addView(layVwItemDetails);
            }
        }

        // After enough taps on the details list every column of the current tuple is added as a
        // row and logged, with undefined fields shown as the text null.
        layVwItemDetailsLayout.setOnClickListener(new InfoPanelEasterEgg(() -> {
            Log.info(TAG_LOG, () -> "****** Item info ******");
            Tuple currentItem = getCurrentItemTuple();
            for (int i = 0; i < currentItem.getArity(); i++) {
                String colName = currentItem.getTableSchema().getColName(i);
                Object fieldOrNullIfUndefined = currentItem.getFieldOrNullIfUndefined(i);
                View view1 = createMetadataView(colName, String.valueOf(fieldOrNullIfUndefined));
                panel.addView(view1);
                Log.info(TAG_LOG, () -> String.format("%s = %s", colName, fieldOrNullIfUndefined));
            }
        }));
    }

    /**
     * Gets the TextView that will contain the file name. Override this method
     * to get it from the correct parent view, a null TextView is not managed,
     * ie when the result is not null, the file name is set on it.
     */
    protected TextView getFileNameTextView(View view) {
        return (TextView) view.findViewById(R.id.openitem_lblname);
    }

    /**
     * Called to retrieve the metadata of the current item. In addition, the
     * shared by info and the open item state info are added to the result
     * @return the list of metadata info
     */
    private List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfoList() {
        // The tuple can be null when the item has left the metadata table; the label and
        // open-state extras are then skipped.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        MetadataItemInfoFactory itemInfoFactory = getRefreshablePlugin().getMetadataItemInfoFactory(item);
        LabelsItemInfoFactory labelsMetadataInfoFactory = LabelsItemInfoFactory.getNewInstance();
        List<MetadataItemInfoFactory.MetadataInfo> metadata = itemInfoFactory.getMetadataInfo(
                item,
                labelsMetadataInfoFactory.getPlaceTakenFromLabelsAndMemberships(item),
                Controller.getInstance().getLocalization());
        // For items opened from an album, a shared-by row is added when the album owner lookup
        // returns text.
        if (itemBelongToLabel() && item != null) {
            String owner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));
            String sharedByInfo = labelsMetadataInfoFactory.getLabelItemOwner(getLabelId(), owner);
            if (!StringUtil.isNullOrEmpty(sharedByInfo)) {
                metadata.add(new MetadataItemInfoFactory.MetadataInfo(
                        null, getLocalization().getLanguage("shared_by_info"), sharedByInfo));
            }
        }
        // The open item state row is only for hub items that are not family items and that
        // MediaMetadataUtils treats as its own media hub items.
        if ( !isFamily() && !isXCloudItem(item) ) {
            OpenItemStateHandler stateHandler = new OpenItemStateHandler(Controller.getInstance(), getRefreshablePlugin());
            String openItemStateInfo = stateHandler.computeOpenItemStateInfo(stateHandler.computeOpenItemState(item));
            if (openItemStateInfo != null) {
                metadata.add(new MetadataItemInfoFactory.MetadataInfo(
                        null, getLocalization().getLanguage("open_item_info"), openItemStateInfo));
            }
        }
        return metadata;
    }

    private View createMetadataView(String key, String value) {
        // Each row is inflated without a parent and coloured from the app's info text colours.
        LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vwItemDetailsView = li.inflate(R.layout.vwopenitemdetail, null);
        TextView keyTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemdetail_lblLabel);
        TextView valueTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemdetail_lblValue);
        keyTextView.setText(key);
        keyTextView.setTextColor(getResources().getColor(R.color.common_info_text_key_color));
        valueTextView.setText(value);
        valueTextView.setTextColor(getResources().getColor(R.color.common_info_text_value_color));
        return vwItemDetailsView;
    }

    public static View createCopyView(String key, String value, Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        View vwItemDetailsView = li.inflate(R.layout.vwopenitemcopyrighted, null);
        TextView keyTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView valueTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemcopyrighted_lblvalue);
        keyTextView.setText(key);
        valueTextView.setText(value);

        return vwItemDetailsView;
    }

    /**
     * Create the view for the upload status (Copyright information for picture items)
     */
    private View createCopyView(String key, String value) {

        View vwItemDetailsView = null;

        if (value.equals(AppInitializer.i(getActivity()).getLocalization().getLanguage("open_item_copyrighted_value"))) {
            vwItemDetailsView = createCopyView(key, value, getActivity());
        }
        return vwItemDetailsView;
    }

    /**
     * Create the view for The pictures is published to...
     */
    private View createPublishedToView(String key, String value) {
        View vwItemDetailsView = null;
        if (StringUtil.isNullOrEmpty(value)) {
            // No published value stored
            return vwItemDetailsView;
        }
        // Any value whose split leaves at least one part gives a row with the fixed localized
        // exported text; for example "a,b" splits into 2 parts and gives a row, while "," splits
        // into 0 parts and gives none.
        String[] linkData  = value.split(",");
        if (linkData != null && linkData.length != 0) {
            vwItemDetailsView =
                    createMetadataView(key, getLocalization().
                            getLanguage("open_item_info_exported"));

        }
        return vwItemDetailsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }

        zoomableImageView =
                (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.OnSingleTapListener singleTapListener = null;
        // The single tap listener is taken from the host activity when it implements it; otherwise
        // the error is logged and no listener is set.
        try {
            singleTapListener =
                    (GallavioSubsamplingScaleImageView.OnSingleTapListener)getActivity();
        } catch (ClassCastException e) {
            Log.error(TAG_LOG, "unable to cast activity to singletaplistener");
        }
        if (singleTapListener != null) {
            zoomableImageView.setSingleTapListener(singleTapListener);
        }
        if (savedInstanceState != null) {
            // Restore the resource object
            resource = savedInstanceState.getString(RESOURCE);
        }

        // Looking up the tuple through getRefreshablePlugin also fills the refreshablePlugin field
        // read on the next lines.
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());

        ContentResolver contentResolver = refreshablePlugin.getContentResolver();
        if (contentResolver != null) {
            contentResolver.updateRemoteStatus(tuple, refreshablePlugin.getMetadataTable());
        }
        zoomableImageView.setZoomable(isZoomable);
        progressBar = (ProgressBar)view.findViewById(R.id.openitem_progress);

        if (useSourceHolderFragmentNetworkProgress()) {
            initNetworkProgressBar(view);
        }

        // True when the fullscreen flag is absent from the view's system UI visibility.
        isUiVisible = (view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // A better remote version kept from setResource is fetched now, on the shared executor
        // where it exists and with plain execute otherwise.
        if (remoteNeaterVersion != null) {
            remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteVersionUpdater.executeOnExecutor(serializedExecutor);
            } else {
                remoteVersionUpdater.execute();
            }
        }

        // Draws whatever resource is already set, so a resource given before the view existed is
        // shown now.
        drawBitmap();
    }

    private void initNetworkProgressBar(View view) {
        networkProgressBar = (ProgressBar) view.findViewById(R.id.openitem_network_progress);

        // The system UI visibility listener keeps isUiVisible current, so the network bar hides
        // when the screen goes fullscreen and comes back with the bars.
        networkProgressBar.setOnSystemUiVisibilityChangeListener(
                visibility -> {
                    // save the updated ui visibility
                    isUiVisible = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
                    updateNetworkProgressVisibility();
                }
        );

        // move the progress bar under the status bar
        RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)networkProgressBar.getLayoutParams();
        // The top margin equals the status bar height, placing the bar just below the status bar.
        relLayoutParams.topMargin = getStatusBarHeight();
        networkProgressBar.setLayoutParams(relLayoutParams);
    }

    private void updateNetworkProgressVisibility() {
        boolean toBeVisible = isUiVisible && networkProgressVisible;
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        networkProgressBar.setVisibility(toBeVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension; getIdentifier gives 0 when it is not
        // found, and the height is then 0.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isNeaterVersionDownloading() {
        // Reads a static flag shared by every instance, set by RemoteVersionUpdater.
        return isNeaterVersionDownloading;
    }

    /**
     * Counts taps and runs the completion on the eleventh, then starts counting again.
     */
    private static class InfoPanelEasterEgg implements View.OnClickListener {

        interface Completion {

            /**
             * called when the user has clicked more than 10 times on the info panel
             */
            public void complete();
        }

        int clicks = 0;

        Completion completion;

        InfoPanelEasterEgg(Completion completion) {
            this.completion = completion;
        }

        @Override
        public void onClick(View v) {
            // The post-increment compares the old count: taps one to ten see 0 to 9 and return,
            // the eleventh sees 10, resets the count and runs the completion.
            if (clicks++ < 10) return;
            clicks = 0;
            completion.complete();
        }

    }

    @Override
    public void onDestroyView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }

        super.onDestroyView();
        // The bitmap is freed after the view goes; subclasses supply the body of freeBitmap.
        freeBitmap();

        if (remoteVersionUpdater != null) {
            // A fetch still running is cancelled with interruption allowed, so its result is not
            // drawn into a destroyed view.
            remoteVersionUpdater.cancel(true);
        }

        if (zoomableImageView != null) {
            zoomableImageView.setSingleTapListener(null);
        }

        if (useSourceHolderFragmentNetworkProgress()) {
            // Drops the visibility listener from the network bar that initNetworkProgressBar set.
            networkProgressBar.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }

        outState.putBoolean(SET_ZOOMABLE, isZoomable);
        // Only Integer and String resources can go into the bundle; other types, such as Box, are
        // not saved.
        if (resource instanceof Integer) {
           outState.putInt(RESOURCE, (Integer)resource);
        } else if (resource instanceof String) {
            outState.putString(RESOURCE, (String)resource);
        }
        outState.putInt(SET_RESOURCE_NUMBER, resourceNumber);
        super.onSaveInstanceState(outState);
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(OpenItemRepresentation openItemRepresentation){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + openItemRepresentation + "(was: " + resource +")");
        }
        // The remote version is stored even when no redraw follows, so onViewCreated can still
        // fetch it.
        remoteNeaterVersion = openItemRepresentation.getRemoteNeaterVersion();

        // Redraws only when the new representation is neither the same as nor better than the
        // current resource.
        if (!openItemRepresentation.isTheSameOrBetterThan(resource)) {
            setResourceInternal(openItemRepresentation.getSuggestedVersion());
        } else {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    /**
     * Sets a new resource and draws it if the image view is available.
     * A null resource is ignored.
     * @param res the new resource
     */
    protected void setResourceInternal(Object res) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResourceInternal: " + res);
        }

        // A null resource leaves the current one on screen; RemoteVersionUpdater handles a null
        // result by showing the placeholder.
        if (res == null) {
            return;
        }

        resource = res;

        // When the resource arrives before onViewCreated has found the image view, the view is
        // looked up in the activity; when neither has it, drawing waits for onViewCreated.
        if (zoomableImageView == null && getActivity() != null) {
            zoomableImageView =
                    (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
        }
        if (zoomableImageView != null) {
            drawBitmap();
        }
    }

    /**
     * Non-family items get the not-family bottom menu, which becomes the favourite target when it
     * holds the mark favourite item; family items get the family bottom menu.
     */
    public void onCreateBottomOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_notfamily, menu);
        }

        if (menu.findItem(R.id.menuid_fragment_mark_favorite) != null) {
            mMenu = menu;
            mIsBottomBarMenuActive = true;
        }
        if (isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    public void onPrepareBottomOptionsMenu(Menu menu) {
        onPrepareMenu(menu);
    }

    public SourceHolderFragmentController getSourceHolderFragmentController() {
        // Created once from this fragment, its plugin and its item id; onAttach makes the first
        // call, so the arguments must be set before the fragment attaches.
        if (sourceHolderFragmentController == null) {
            sourceHolderFragmentController = new SourceHolderFragmentController(this, getRefreshablePlugin(), getItemId());
        }
        return sourceHolderFragmentController;
    }
    @Override
    public void hideFaceDetectedTooltip() {
        AppCompatActivity containerActivity = getContainerActivity();
        if (containerActivity == null) {
            return;
        }

        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG_LOG, "hiding tooltip on item " + getItemId());
                // Removes the tooltip built with the same id 4 in showFaceDetectedTooltip.
                Tooltip.remove(containerActivity, 4);
            }
        });
    }

    @Override
    public void showFaceDetectedTooltip() {
        AppCompatActivity containerActivity = getContainerActivity();
        if (containerActivity == null) {
            return;
        }

        // the tooltip is added to its anchor view (menuid_fragment_share), so make sure
        // the action bar holding it is shown
        ActionBar supportActionBar = containerActivity.getSupportActionBar();
        // The tooltip's anchor is the share item, which sits in the action bar, so the bar is
        // shown first.
        if (supportActionBar != null) {
            supportActionBar.show();
        }

        View anchorView = containerActivity.findViewById(R.id.menuid_fragment_share);
        if (anchorView == null) {
            return;
        }
        // The tooltip is shown only while the fragment is added, anchored above the share item
        // with the localized invitation text.
        if(isAdded()){
            Tooltip.make(getContext(),
                    new Tooltip.Builder(4)
                            .anchor(anchorView, Tooltip.Gravity.TOP)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 6000L)
                            .fitToScreen(true)
                            .text(Controller.getInstance().getLocalization().getLanguage("faces_detected_invite_to_share"))
                            .withArrow(true)
                            .withOverlay(false)
                            .withStyleId(R.style.tool_tip_balloon_layout)).show();
        }
    }


    public void onFragmentDisplayed() {
        getSourceHolderFragmentController().onDisplayed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is told of the attach first, and the network progress subscription starts
        // afterwards.
        getSourceHolderFragmentController().onAttach();

        if (useSourceHolderFragmentNetworkProgress()) {
            setupNetworkOperationProgress();
        }
    }

    @Override
    public void onDetach() {
        getSourceHolderFragmentController().onDetach();

        // Disposes the subscription made on attach, so no more events reach the bar after detach.
        if (useSourceHolderFragmentNetworkProgress()) {
            disposeNetworkOperationProgress();
        }

        super.onDetach();
    }

    protected void setupNetworkOperationProgress() {
        // Events arrive on the main thread: START shows an indeterminate bar, UPDATE shows the
        // percentage, and END hides it.
        networkProgressDisposable = getSourceHolderFragmentController().getNetworkOperationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    switch(event.getType()) {
                        case START:
                            networkProgressBar.setIndeterminate(true);
                            showNetworkOperationProgress();
                            break;
                        case UPDATE:
                            networkProgressBar.setIndeterminate(false);
                            showNetworkOperationProgress();
                            networkProgressBar.setProgress(event.getProgress().getPercentage());
                            break;
                        case END:
                            hideNetworkOperationProgress();
                            break;
                    }
                }, RXUtils.LOG_ERROR);
    }

    private void disposeNetworkOperationProgress() {
        if (networkProgressDisposable != null && !networkProgressDisposable.isDisposed()) {
            networkProgressDisposable.dispose();
            networkProgressDisposable = null;
        }
    }

    private void showNetworkOperationProgress() {
        // The bar is shown only while system UI is visible, even while an operation runs.
        networkProgressVisible = true;
        updateNetworkProgressVisibility();
    }

    private void hideNetworkOperationProgress() {
        networkProgressVisible = false;
        updateNetworkProgressVisibility();
    }

    public Cast getCastController() {
        return PlatformFactory.getCastController();
    }

    protected void setProgressBarVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void displayPlaceholder() {
        // The placeholder is set only when the view exists, no resource has been set and the
        // fragment has an activity.
        if (zoomableImageView != null && resource == null && getActivity() != null) {
            // Below Jelly Bean the older setBackgroundDrawable call is used, and setBackground
            // from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                zoomableImageView.setBackgroundDrawable(getActivity().getResources().getDrawable(
                        R.drawable.ic_placeholder));
            } else {
                zoomableImageView.setBackground(getActivity().getResources().getDrawable(
                        R.drawable.ic_placeholder));
            }
            displayOverlay(true);
        }
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Parsing here sets the fields as soon as arguments are given, before onCreate.
        parseArguments(args);
    }

    private void parseArguments(Bundle args) {
        if (args != null) {
            isZoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
    }

    private void drawBitmap() {
        if (resource instanceof Box) {
            // A Box is taken to wrap an Integer drawable resource id; a String is loaded as an
            // image URI.
            zoomableImageView.setImage(ImageSource.resource(((Integer) ((Box) resource).getContent()).intValue()));
        } else if (resource instanceof String && (String) resource != null) {
            zoomableImageView.setImage(ImageSource.uri((String)resource));
        }
    }

    /**
     * Does nothing here; displayPlaceholder calls it with true after setting the placeholder.
     */
    protected void displayOverlay(boolean display) {

    }

    private RemoteVersionUpdater remoteVersionUpdater;
    /**
     * Static, so one running fetch in any instance makes isNeaterVersionDownloading true for all.
     */
    private static boolean isNeaterVersionDownloading;

    /**
     * Fetches the better remote version off the main thread and draws it when done; the weak
     * reference keeps a task that is still running from holding the fragment.
     */
    private static class RemoteVersionUpdater extends AsyncTask<Void, Void, Object> {

        private WeakReference<SourceHolderFragment> fragmentWeakRef;
        private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion;

        private RemoteVersionUpdater(SourceHolderFragment sourceHolderFragment, OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion) {
            this.fragmentWeakRef = new WeakReference<>(sourceHolderFragment);
            this.remoteNeaterVersion = remoteNeaterVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentWeakRef.get() != null) {
                // The flag and the progress bar are set only when the fragment still exists.
                isNeaterVersionDownloading = true;
                fragmentWeakRef.get().setProgressBarVisible(true);

            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Runs on a background thread and returns the remote version, which may be null.
            return remoteNeaterVersion.get();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the flag on cancel, as onDestroyView does, without touching the fragment.
            isNeaterVersionDownloading = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (fragmentWeakRef.get() != null) {
                isNeaterVersionDownloading = false;
                fragmentWeakRef.get().setProgressBarVisible(false);
                // The result goes through setResourceInternal, which ignores null, so a failed
                // fetch falls back to the placeholder.
                fragmentWeakRef.get().setResourceInternal(result);
                if (result == null) {
                    fragmentWeakRef.get().displayPlaceholder();
                }
            }

        }
    }

    /**
     * Frees the bitmap used to display the image. Must be no-op when the
     * fragment doesn't have an attached bitmap
     */
    public void freeBitmap() {
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    public boolean isImageZoomed() {
        return zoomableImageView != null && zoomableImageView.isZoomed();
    }

    public void fitScreen() {
        if (zoomableImageView != null) {
            zoomableImageView.resetImageScaleAndPosition();

        }
    }

    protected boolean useSourceHolderFragmentNetworkProgress() {
        return true;
    }

    @Override
    public String toString() {
        // Gives -1 when no arguments are set, otherwise the item id argument.
        return "sourceholderfragment: item id " + (getArguments() != null ? String.valueOf(getArguments().getLong(ITEM_ID)) : "-1");
    }

    static {
        serializedExecutor = null;
        // The shared executor is built over AsyncTask.THREAD_POOL_EXECUTOR only from Honeycomb on,
        // matching the version check in onViewCreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new SerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
