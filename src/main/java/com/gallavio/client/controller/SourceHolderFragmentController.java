/*
 * Backs one item's detail fragment. It holds the item id and its refreshable plugin, shares or
 * copies a link for that item, and reads the item's metadata tuple. It also runs face detection on
 * the item's preview so that a hint can be shown once per item. onAttach creates the
 * NetworkOperationObserver that getNetworkOperationObservable and onDetach both use, so onAttach
 * must be called before either of them. onDisplayed starts an asynchronous detection task with
 * this object as listener, and onFacesDetected later decides whether the tooltip appears.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.intent.ShareViaOptionsDialog;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.util.Arrays;

public class SourceHolderFragmentController implements OnFaceDetectionListener {

    private static final String TAG_LOG = SourceHolderFragmentController.class.getSimpleName();

    private Long itemId;
    private RefreshablePlugin refreshablePlugin;

    private Controller controller;
    private DisplayManager displayManager;
    private NetworkOperationObserver networkOperationObserver;
    private final FaceDetectionView faceDetectionView;
    /**
     * Starts false and is flipped by each onFavoritePressed call; nothing in this class stores or
     * loads it, so it only lives as long as this controller.
     */
    private boolean mIsItemMarkedAsFavorite;

    protected Long getItemId() {
        return itemId;
    }

    protected RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void onAttach() {
        // Built from the item id and plugin given to the constructor; init is called right away so
        // the observable is ready for getNetworkOperationObservable.
        networkOperationObserver = new NetworkOperationObserver(itemId, refreshablePlugin);
        networkOperationObserver.init();
    }

    public void onDetach() {
        networkOperationObserver.destroy();
    }

    public SourceHolderFragmentController(final FaceDetectionView faceDetectionView,
                                          RefreshablePlugin rp, Long item) {
        this.itemId = item;
        this.refreshablePlugin = rp;
        this.controller = Controller.getInstance();
        this.displayManager = controller.getDisplayManager();
        this.faceDetectionView = faceDetectionView;
    }

    public Observable<NetworkOperationObserver.NetworkOperationEvent> getNetworkOperationObservable() {
        return networkOperationObserver.getNetworkOperationObservable();
    }

    public void sendToNativeApps(Screen screen) {
        // The single item id is wrapped in a list because the share dialog takes a selection of
        // ids together with the plugin that owns them.
        ShareViaOptionsDialog.from(screen, controller)
                .with(Arrays.asList(itemId), refreshablePlugin)
                .showIfNeeded();
    }

    public void getLinkButtonSelected() {
        CopyLink.from(controller)
                .withItem(itemId, refreshablePlugin)
                .toClipboard();
    }

    public Tuple getCurrentItem() {
        return MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
    }

    protected void startFaceDetectionTask() {
        Log.debug(TAG_LOG, "start face detection task");
        // Returns quietly when face detection is disabled in the customization or when the plugin
        // or view is missing. It also stops later when the item has no metadata row or its
        // preview_path is null or empty, so no task is launched for such items.
        if (!controller.getCustomization().isFaceDetectionEnabled()
                || refreshablePlugin == null
                || faceDetectionView == null) return;

        // The tooltip is hidden before a new check, so it only reappears if onFacesDetected
        // accepts a fresh result.
        faceDetectionView.hideFaceDetectedTooltip();
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
        if (tuple == null) return;
        String previewUrl = MediaMetadataUtils.getItemStringValue("preview_path", tuple);

        if (StringUtil.isNotNullNorEmpty(previewUrl)) {
            // The item id travels with the task so the result can be compared against this
            // controller's itemId in onFacesDetected.
            PlatformFactory.launchFaceDetectionTask(previewUrl, itemId, this);
        }
    }

    /**
     * Drops the result unless all of these hold: at least the configured minimum number of faces,
     * detection still enabled, network connected, the result belongs to this controller's item,
     * and the item is not yet in the hint set. Example: with a minimum of 2, a result of 1 face
     * returns early; a result of 3 for this item shows the tooltip, and a second result for the
     * same id is ignored.
     */
    @Override
    public void onFacesDetected(Long processedItemId, int facesCount) {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        if (facesCount < customization.getFaceDetectionMinimalFaceNumber()
                || !customization.isFaceDetectionEnabled()
                || !networkStatus.isConnected()
                || !processedItemId.equals(itemId)
                || controller.getFaceHintDisplayedSet().contains(processedItemId)) {
            return;
        }
        // The set lives on the Controller singleton, so the hint appears at most once per item id
        // across every controller that shares it.
        controller.getFaceHintDisplayedSet().add(processedItemId);
        faceDetectionView.showFaceDetectedTooltip();
    }

    public void onDisplayed() {
        startFaceDetectionTask();
    }

    public void onFavoritePressed() {
        mIsItemMarkedAsFavorite = !mIsItemMarkedAsFavorite;
    }

    public boolean isItemMarkedAsFavorite() {
        return mIsItemMarkedAsFavorite;
    }
}
