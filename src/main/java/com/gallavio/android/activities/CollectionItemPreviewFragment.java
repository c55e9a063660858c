/*
 * Shows one item of a collection as an image page with an info panel and an options menu. The
 * collection id and position are stored in the fragment arguments by the chained with* setters and
 * read back on every lookup, so those setters must run before the fragment is used. The image
 * comes from a resource object (a Box holding a drawable id, a URI string or a Bitmap) set through
 * setResource. When a neater remote version is offered, a RemoteVersionUpdater fetches it in the
 * background and swaps it in. Item metadata is loaded lazily by MetadataItemBindAsyncTask and then
 * shown in the info panel, which a tap or the back key hides again.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemsDownloader;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.MetadataItemInfo;
import com.gallavio.client.collection.MetadataItemInfoFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.SerializedExecutor;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment for media preview of an item of a collection.
 * 
 * This fragment extends {@link BasicFragment}.
 */

public class CollectionItemPreviewFragment extends BasicFragment {

    private static final String TAG_LOG = "CollectionItemPreviewFragment";

    /**
     * Argument keys under which withCollectionId and withPosition store the collection id and item
     * position.
     */
    private static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
    private static String EXTRA_PARAM_COLLECTION_POSITION = "EXTRA_PARAM_COLLECTION_POSITION";

    /**
     * Key for the current resource in the saved instance state; onSaveInstanceState writes it only
     * when the resource is an Integer or a String.
     */
    public static final String RESOURCE = "RESOURCE";
    /**
     * Image source for drawBitmap: a Box, a String URI or a Bitmap. It stays null until
     * setResourceInternal receives a non-null value.
     */
    private Object resource = null;
    /**
     * Recorded by setResource; onViewCreated starts a RemoteVersionUpdater for it when it is
     * non-null.
     */
    private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;

    private GallavioSubsamplingScaleImageView zoomableImageView;
    private ProgressBar progressBar;
    /**
     * Filled on first use by getMetadataItem; isMetadataItemReady reports whether it is set, and
     * MetadataItemBindAsyncTask skips its connectivity check when it is.
     */
    private MetadataItem metadataItem_encapsulated;

    protected View infoPanel;

    /**
     * Shared by all instances and wrapping the AsyncTask thread pool; it stays null below
     * Honeycomb, where onViewCreated calls plain execute instead.
     */
    private static SerializedExecutor serializedExecutor;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new SerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Started in onViewCreated and cancelled in onDestroyView.
     */
    protected RemoteVersionUpdater remoteVersionUpdater;

    /**
     * Puts the id into the existing arguments or a new Bundle and returns this for chaining, e.g.
     * new CollectionItemPreviewFragment().withCollectionId(id).withPosition(3); setArguments is
     * called every time so that a freshly created Bundle gets attached.
     */
    public CollectionItemPreviewFragment withCollectionId(Long collectionId) {
        Bundle args = ensureArguments();
        args.putLong(EXTRA_PARAM_COLLECTION_ID, collectionId);
        setArguments(args);
        return this;
    }

    public CollectionItemPreviewFragment withPosition(int position) {
        Bundle args = ensureArguments();
        args.putInt(EXTRA_PARAM_COLLECTION_POSITION, position);
        setArguments(args);
        return this;
    }

    /**
     * Returns the current arguments or a new Bundle that is not attached yet, so callers must pass
     * it to setArguments.
     */
    private Bundle ensureArguments() {
        Bundle args = getArguments();
        if(args == null) {
            args = new Bundle();
        }
        return args;
    }

    /**
     * Looks up the item at the stored position on the first call and caches it. When reached
     * through MetadataItemBindAsyncTask, this lookup runs inside doInBackground, off the UI
     * thread.
     */
    public final MetadataItem getMetadataItem() {
        if(metadataItem_encapsulated == null) {
            metadataItem_encapsulated = getCollection().getMetadataItem(getPosition());
        }
        return metadataItem_encapsulated;
    }

    public final boolean isMetadataItemReady() {
        return metadataItem_encapsulated != null;
    }

    protected ProgressBar getItemLoadingProgressBar() {
        return progressBar;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Without this the fragment would not receive onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), parent, false);
        // The info panel is a ViewStub in the layout from getLayoutId; inflating it here gives
        // showDetailsOnUiThread and toggleInfoPanel a view to work on.
        ViewStub stub = (ViewStub) v.findViewById(R.id.stub_infopanel);
        infoPanel = stub.inflate();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_collection_item, menu);  
    }

    protected Localization getLocalization() {
        return getController().getLocalization();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Resolves the collection from the stored id on each call; if no arguments were ever set,
     * getArguments is null and this throws a NullPointerException.
     */
    protected Collection getCollection() {
        return CollectionProvider.getCollection(getArguments().getLong(EXTRA_PARAM_COLLECTION_ID));
    }

    /**
     * Gives 0 when withPosition was never called, because Bundle.getInt returns 0 for a missing
     * key.
     */
    protected int getPosition() {
        return getArguments().getInt(EXTRA_PARAM_COLLECTION_POSITION);
    }

    /**
     * True only for a LabelCollection; the remove-from-label menu item and the shared-by detail
     * depend on it.
     */
    protected boolean isCurrentItemBelongToLabel() {
        return (getCollection() instanceof LabelCollection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean eventHandled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.menuid_fragment_info) {
            showDetails(true);
        } else if (itemId == R.id.menuid_removefromlabel) {
            handleRemoveFromLabel();
        } else if (itemId == R.id.menuid_savetogallery) {
            // Downloads just the current position. eventHandled is then set to false, so the
            // selection is reported as not consumed even though the download has started.
            new CollectionItemsDownloader().download(Arrays.asList(getPosition()), getCollection(), (Screen)getContainerUiScreen());
            eventHandled = false;
        } else {
            eventHandled = false;
        }

        return eventHandled;
    }

    /**
     * Removes the current item from its label through RemoveFromLabelHandler and closes the
     * screen. This happens only for a label collection whose label origin equals the SHARED
     * origin; other labels only get an info log. Any exception along the way is logged and
     * swallowed.
     */
    private void handleRemoveFromLabel() {
        try {
            if (!isCurrentItemBelongToLabel()) {
                return;
            }
            LabelCollection labelCollection = (LabelCollection) getCollection();
            String labelGuid = labelCollection.getLabelGuid();
            Labels labels = new Labels();
            Label label = labels.getLabelByGuid(labelGuid);
            SourcePlugin sourcePlugin = labels.getSourcePluginForLabel(getController().getRefreshablePluginManager(), label);
            RemoveFromLabelHandler removeFromLabelHandler = new RemoveFromLabelHandler(sourcePlugin);
            if(label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
                List<String> itemsSapiId = new ArrayList<>(1);
                // The handler takes a list of string ids; here it holds one entry, the getSapiId
                // value of the current item.
                itemsSapiId.add(String.valueOf(getCollection().getMetadataId(getPosition()).getSapiId()));
                removeFromLabelHandler.handleRemoveItemsFromJoinedLabel(itemsSapiId, label, (Screen)getContainerUiScreen());
                // Hides the containing screen once the removal has been handed to the handler.
                this.close();
            } else {
                Log.info(TAG_LOG,
                        () -> "Cannot remove the item from the label: in this view we support only items belong to shared labels");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot remove the item from the label", e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Visibility is adjusted only when collaborative labels are enabled; otherwise the item
        // keeps whatever the menu resource gives it. When they are enabled, the item shows only
        // for label collections whose item owner id equals the current user id; a null owner id
        // hides it.
        if (menu.findItem(R.id.menuid_removefromlabel) != null) {
            MenuItem removeFromLabelMenuItem = menu.findItem(R.id.menuid_removefromlabel);
            if (CollaborativeLabelsManager.isCollaborativeLabelEnabled()) {
                boolean inLabel = isCurrentItemBelongToLabel();
                String lastOwner = getCollection().getMetadataOwnerId(getPosition());
                boolean isCurrentUserOwner = getCurrentUserId().equals(lastOwner);
                removeFromLabelMenuItem.setVisible(inLabel && isCurrentUserOwner);
            }
        }
    }

    /**
     * Switches the panel between GONE and VISIBLE and returns true when it is now shown. On
     * showing, the panel takes focus so its key listener receives the back key, and both that key
     * and a click call this method again to hide it.
     */
    protected boolean toggleInfoPanel(View infoPanel) {
        if (infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
            return false;
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
            infoPanel.setFocusableInTouchMode(true);
            infoPanel.requestFocus();
            infoPanel.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    toggleInfoPanel(v);
                    return true;
                }
                return false;
            });
            infoPanel.setOnClickListener(vToClose -> toggleInfoPanel(vToClose));
            return true;
        }
    }

    private MetadataItemBindAsyncTask showDetailsAsyncTask;

    /**
     * Retrieves and shows the MediaDetails for this item.
     */
    protected void showDetails(boolean addToInfoPanel) {

        // Cancelling the previous task keeps its onPostExecute from running, so only the latest
        // request reaches showDetailsOnUiThread.
        if(showDetailsAsyncTask != null) {
            showDetailsAsyncTask.cancel(true);
        }
        // determine media details in the background
        showDetailsAsyncTask = new MetadataItemBindAsyncTask((item) -> showDetailsOnUiThread(item, addToInfoPanel), getItemLoadingProgressBar());
        showDetailsAsyncTask.execute();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled so the pending task does not call back into this fragment after destruction.
        if(showDetailsAsyncTask != null) {
            showDetailsAsyncTask.cancel(true);
        }
    }

    /**
     * Always sets the title, or empty text when it is null. When addToInfoPanel is true, it adds
     * one row per metadata entry, plus a shared-by row for label collections with a non-empty
     * creator, and then toggles the panel, so a request made while the panel is visible hides it.
     * Old rows are removed first so repeated calls do not stack entries.
     */
    @UiThread
    protected void showDetailsOnUiThread(MetadataItem metadataItem, boolean addToInfoPanel) {
        MetadataItemInfo metadataItemInfo = MetadataItemInfoFactory.createMetadataItemInfo(metadataItem, getLocalization());

        String mediaTitle = metadataItemInfo.getTitle();

        // show the media name
        TextView lblName = getFileNameTextView(infoPanel);
        lblName.setText(mediaTitle != null ? mediaTitle : "");

        // show other details
        ViewGroup details = (ViewGroup) infoPanel.findViewById(R.id.openitem_layitemdetails);
        details.removeAllViews();

        if (addToInfoPanel) {

            List<MetadataItemInfo.MetadataInfo> preparedInfo = metadataItemInfo.getInfo();
            if (preparedInfo != null) {
                for (MetadataItemInfo.MetadataInfo currentInfo : preparedInfo) {
                    details.addView(InfoPageViewFactory.createMetadataView(getActivity(), currentInfo.key, currentInfo.value));
                }
            }

            if (isCurrentItemBelongToLabel()) {
                String creator = LabelsItemInfoFactory.getNewInstance().getLabelItemOwner(getCurrentLabel().getId(), metadataItem.getOwner());
                if (!StringUtil.isNullOrEmpty(creator)) {
                    details.addView(InfoPageViewFactory.createMetadataView(getActivity(), getLocalization().getLanguage("shared_by_info"), creator));
                }
            }

            toggleInfoPanel(infoPanel);
        }
    }

    /**
     * Finds the label by the guid of the current LabelCollection; the cast fails for other
     * collections, so callers check isCurrentItemBelongToLabel first.
     */
    private Label getCurrentLabel() {
        LabelCollection labelCollection = (LabelCollection) getCollection();
        String labelGuid = labelCollection.getLabelGuid();
        return new Labels().getLabelByGuid(labelGuid);
    }

    protected TextView getFileNameTextView(View infoPanel) {
        return (TextView)infoPanel.findViewById(R.id.openitem_lblname);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }

        zoomableImageView = (GallavioSubsamplingScaleImageView) fragmentView.findViewById(R.id.openitem_image);

        // The hosting activity receives single taps only if it implements OnSingleTapListener;
        // otherwise the failed cast is logged and no listener is set.
        GallavioSubsamplingScaleImageView.OnSingleTapListener listener = null;
        try {
            listener = (GallavioSubsamplingScaleImageView.OnSingleTapListener) getActivity();
        } catch(ClassCastException e) {
            Log.error(TAG_LOG, "unable to cast activity to singletaplistener");
        }
        if(listener != null) {
            zoomableImageView.setSingleTapListener(listener);
        }

        // Restores a saved String resource before drawBitmap below uses it.
        if (savedInstanceState != null) {
            resource = savedInstanceState.getString(RESOURCE);
        }
        
        zoomableImageView.setZoomable(getIsZoomable());
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.openitem_progress);

        // Fetches in the background a neater version recorded by an earlier setResource. The
        // Honeycomb check matches the static executor, which exists only from that API level on.
        if(remoteNeaterVersion != null) {
            remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteVersionUpdater.executeOnExecutor(serializedExecutor);
            } else {
                remoteVersionUpdater.execute();
            }
        }

        // Draws whatever resource is set now; a later RemoteVersionUpdater result replaces it
        // through setResourceInternal.
        drawBitmap();
    }

    private void close() {
        Controller.getInstance().getDisplayManager().hideScreen((Screen)getContainerUiScreen());
    }

    @Override
    public void onDestroyView() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }

        super.onDestroyView();

        // Calls the freeBitmap hook, stops any pending remote fetch and detaches the activity as
        // tap listener.
        freeBitmap();

        if(remoteVersionUpdater != null) {
            remoteVersionUpdater.cancel(true);
        }

        if(zoomableImageView != null) {
            zoomableImageView.setSingleTapListener(null);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }
        // Only Integer and String resources are written to the Bundle; a Box or Bitmap resource is
        // not saved.
        if(resource instanceof Integer) {
            outState.putInt(RESOURCE, (Integer)resource);
        }
        else if(resource instanceof String) {
            outState.putString(RESOURCE, (String)resource);
        }
        super.onSaveInstanceState(outState);
    }
    
    public Object getResource() {
        return resource;
    }

    /**
     * Always records the offered remote version, which is fetched only in onViewCreated, so a
     * version recorded after the view exists waits for the next view creation. The suggested
     * version is drawn only when isTheSameOrBetterThan(resource) returns false.
     */
    public void setResource(OpenItemRepresentation openItemRepresentation) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + openItemRepresentation + "(was: " + resource + ")");
        }
        remoteNeaterVersion = openItemRepresentation.getRemoteNeaterVersion();
        if(openItemRepresentation.isTheSameOrBetterThan(resource) == false) {
            setResourceInternal(openItemRepresentation.getSuggestedVersion());
        } else {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    /**
     * A null resource is ignored, so a null fetch result keeps the current image. If the view
     * reference is missing, the image view is looked up in the activity's hierarchy, and drawing
     * happens only once one is found.
     */
    protected void setResourceInternal(Object resource) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResourceInternal: " + resource);
        }
        if(resource == null) {
            return;
        }
        this.resource = resource;
        if (zoomableImageView == null && getActivity() != null) {
            zoomableImageView = (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
        }
        if (zoomableImageView != null) {
            drawBitmap();
        }
    }

    protected void setProgressBarVisible(boolean visible) {
        // Runs on the UI thread through the container activity, so callers on any thread can use
        // it. Hiding uses INVISIBLE, which keeps the bar's layout space.
        getContainerActivity().runOnUiThread(() -> {
            if (progressBar != null) {
                if (visible) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    protected void setProgressBarIndeterminate() {
        getContainerActivity().runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        });
    }

    /**
     * Shows the percentage on a 0 to 100 scale; 0 switches to indeterminate mode. For example, 0
     * gives a spinning bar, while 40 shows the bar 40 out of 100 full.
     */
    public void setOpenItemProgress(final com.gallavio.client.engine.Progress progress) {
        getContainerActivity()
                .runOnUiThread(() -> {
                    if (progressBar != null) {
                        int currentProgress = progress.getPercentage();
                        progressBar.setMax(100);
                        progressBar.setProgress(currentProgress);
                        boolean isIndeterminate = currentProgress == 0;
                        progressBar.setIndeterminate(isIndeterminate);
                    }
                });
    }

    /**
     * Uses the placeholder background only when no resource was ever set and both the view and the
     * activity exist. setBackgroundDrawable is used below Jelly Bean, where setBackground is not
     * available.
     */
    protected void displayPlaceholder() {
        if(zoomableImageView != null && resource == null && getActivity() != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                zoomableImageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            } else {
                zoomableImageView.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            }
            displayOverlay(true);
        }
    }

    /**
     * Show the resource
     */
    protected void drawBitmap() {
        // Box content is read as a drawable resource id, a String as a URI and a Bitmap as it is;
        // any other type, including null, leaves the view unchanged. zoomableImageView must
        // already be set.
        if (resource instanceof Box) {
            zoomableImageView.setImage(ImageSource.resource((Integer)((Box)resource).getContent()));
        } else if (resource instanceof String) {
            if((String)resource != null) {
                zoomableImageView.setImage(ImageSource.uri((String)resource));
            }
        } else if(resource instanceof Bitmap) {
            if((Bitmap)resource != null) {
                zoomableImageView.setImage(ImageSource.bitmap((Bitmap)resource));
            }
        }
    }

    public boolean isImageZoomed() {
        return zoomableImageView != null ? zoomableImageView.isZoomed() : false;
    }

    /** DEBUG **/
    @Override
    public String toString() {
        return CollectionItemPreviewFragment.class.getSimpleName();
    }

    private String getCurrentUserId() {
        return Controller.getInstance().getConfiguration().getProfileModel().getUserid();
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    /**
     * No-op hooks for subclasses: displayOverlay is called from displayPlaceholder and freeBitmap
     * from onDestroyView.
     */
    protected void displayOverlay(boolean displayOverlay) {
        // nop
    }

    public void freeBitmap() {
        // nop
    }

    /**
     * Passed to the image view in onViewCreated; false keeps zoom off unless a subclass overrides
     * it.
     */
    public boolean getIsZoomable() {
        return false; 
    }

    /**
     * Observer interface for callback when the item is ready at the end of the background asynctask.
     */
    protected interface MetadataItemBindObserver {
        void onMetadataItemReady(MetadataItem metadataItem);
    }

    /**
     * Loads the item's metadata off the UI thread and passes it to the observer on the UI thread.
     * A null result shows a localized load-error message instead of calling the observer. The
     * inner class reaches the fragment's getMetadataItem and getLocalization.
     */
    protected class MetadataItemBindAsyncTask extends AsyncTask<Void, Void, MetadataItem> {

        private final MetadataItemBindObserver metadataItemBindObserver;
        private final ProgressBar loadingProgress;

        public MetadataItemBindAsyncTask(MetadataItemBindObserver metadataItemBindObserver, ProgressBar loadingProgress) {
            this.metadataItemBindObserver = metadataItemBindObserver;
            this.loadingProgress = loadingProgress;
        }

        @Override
        protected void onPreExecute() {
            // The connectivity check and the progress bar apply only when the item still has to be
            // fetched. If the check fails, the task cancels itself, so onPostExecute is not
            // called.
            if(!isMetadataItemReady()) {
                if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    cancel(true);
                } else if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected MetadataItem doInBackground(Void... params) {
            return getMetadataItem();
        }

        @Override
        protected void onPostExecute(MetadataItem metadataItem) {
            if(loadingProgress != null) {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
            if(metadataItem == null) {
                Controller.getInstance().getDisplayManager().showMessage(getLocalization().getLanguage("collection_metadata_load_error"));
                return;
            }
            if(metadataItemBindObserver != null) {
                metadataItemBindObserver.onMetadataItemReady(metadataItem);
            }
        }
    }

    /**
     * Static and holding the fragment through a WeakReference, so the background fetch does not
     * keep a destroyed fragment reachable; each callback checks the reference before using the
     * fragment.
     */
    protected static class RemoteVersionUpdater extends AsyncTask<Void, Void, Object> {

        private WeakReference<CollectionItemPreviewFragment> fragmentWeakRef;
        private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion;

        protected RemoteVersionUpdater(CollectionItemPreviewFragment fragment, OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion) {
            this.fragmentWeakRef = new WeakReference<CollectionItemPreviewFragment>(fragment);
            this.remoteNeaterVersion = remoteNeaterVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The object returned here goes to onPostExecute on the UI thread.
            return remoteNeaterVersion.get();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (fragmentWeakRef.get() != null) {
                setProgressBarVisibility(View.GONE);
                fragmentWeakRef.get().setResourceInternal(result);
                // A null result leaves the old resource in place, and displayPlaceholder draws
                // only when there was no resource at all.
                if(result == null) {
                    fragmentWeakRef.get().displayPlaceholder();
                }
            }
        }

        private void setProgressBarVisibility(int visibility){
            if (fragmentWeakRef.get() != null){
                fragmentWeakRef.get().getItemLoadingProgressBar().setVisibility(visibility);
            }
        }
    }
}
