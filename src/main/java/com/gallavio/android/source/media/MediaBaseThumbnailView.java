/*
 * Base thumbnail cell that decodes an image path into its ImageView and overlays status marks
 * (upload, download, access denied, origin) through a StateLayerWrapper. setThumbnailPath hands
 * decoding to an RxJava io thread, which normalizes the path, decodes or crops the file (or asks
 * the provider by id), then posts the result back with runOnUiThread. Each post checks a BindToken
 * from getBindToken, so a recycled view whose item changed drops late results instead of showing
 * the wrong picture. The marks come from columns of the bound Tuple and are refreshed by
 * updateMarks and by upload/download bus listeners, and isThisItem matches bus events to this view
 * by item key and SyncSource. The ImageView, placeholder and provider thumbnail come from the
 * abstract methods.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.activities.adapter.BaseASyncCursorRVAdapter;
import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.widget.statelayer.StateLayerWrapper;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.MetadataItemFactory;
import com.gallavio.client.collection.TupleMetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.UploadsMonitor;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.sapi.models.label.Point;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public abstract class MediaBaseThumbnailView extends FrameLayout implements AndroidThumbnailView {

    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();

    protected String thumbPath;

    protected long mediaProviderId = -1;
    protected com.gallavio.client.ui.view.OnClickListener onClickListener;
    protected com.gallavio.client.ui.view.OnLongClickListener onLongClickListener;

    /**
     * When false, updateMarks clears and hides every mark, and updateDownloadMark clears the
     * download mark.
     */
    private boolean marksEnabled = true;
    /**
     * Gates the upload mark in updateUploadMark; when false, no item counts as waiting for upload.
     */
    private boolean deviceMarkEnabled = true;

    /**
     * Tells freeBitmap whether the bitmap now in the ImageView may be recycled; the three image
     * setters write it while holding the thumbImageView lock.
     */
    private boolean showingRecycableImage;

    /**
     * Serializes replacement of currentBindToken, so concurrent binds cannot both invalidate and
     * recreate it.
     */
    private final Object bindTokenLock = new Object();
    private BindToken currentBindToken;
    private boolean selected;
    protected Activity activity;

    private MissingThumbnailHandler missingThumbnailHandler;
    protected UploadMessageListener uploadMessageListener;
    protected DownloadMessageListener downloadMessageListener;
    protected final ImageView thumbImageView;
    protected final StateLayerWrapper statesLayerManager;

    protected RefreshablePlugin refreshablePlugin;

    protected MetadataItem metadataItem;

    /**
     * Crop rectangle in percent of the image width and height; the defaults (0,0)-(100,100) cover
     * the whole image and turn recentering off.
     */
    private Point boundaryTopLeft = new Point(0., 0.);
    private Point boundaryBottomRight = new Point(100., 100.);

    /**
     * Only used for the scaled fallback decode after an OutOfMemoryError, converted with pxToDip.
     */
    private static final int THUMBNAIL_SIZE = 176;

    /**
     * statesLayerManager is created before buildView, so buildView may use it. Because buildView
     * runs during this constructor, subclass field initializers have not yet run when it is
     * called.
     */
    public MediaBaseThumbnailView(Activity activity) {
        super(activity);

        this.activity = activity;
        statesLayerManager = new StateLayerWrapper();
        thumbImageView = buildView(activity);
    }

    @Override
    public Object getThumbnailView() {
        return this;
    }

    /**
     * Checks if the given item is currently bound to this view
     */
    protected boolean isThisItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        return isThisItem(itemId, refreshablePlugin.getSyncSource());
    }

    /**
     * Matches by item key and by identity (==) of the plugin's SyncSource; with no Tuple item
     * bound or no plugin set, nothing matches.
     */
    protected boolean isThisItem(Long itemId, SyncSource syncSource) {
        Long currentItemId = getItemId();
        if (currentItemId == null || refreshablePlugin == null) {
            return false;
        }
        return currentItemId.equals(itemId)
                && refreshablePlugin.getSyncSource() == syncSource;
    }

    /**
     * Only drops the cached instances so the next getter builds new ones; it does not unregister
     * the old ones from any Bus.
     */
    protected void resetMessageListeners() {
        uploadMessageListener = null;
        downloadMessageListener = null;
    }

    /**
     * Both handlers are created lazily and cached, so repeated calls register the same instances
     * again.
     */
    public void registerListeners(Bus bus) {
        bus.registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        bus.registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }

    @Override
    public BindToken getBindToken(Long newItemId) {
        // Example: bound to item 5, a call with 5 returns the same token; a call with 7
        // invalidates the token for 5, so UI posts still pending for 5 return early, and reset()
        // clears the view before a token for 7 is returned.
        synchronized(bindTokenLock) {
            if (currentBindToken != null)  {
                // Already bound, create a new token only if the binding item changed
                if (!currentBindToken.getItemId().equals(newItemId)) {
                    currentBindToken.invalidate();
                    currentBindToken = new BindToken(newItemId);
                    this.reset();
                }
            } else {
                // 1st time binding for the view, create the token.
                currentBindToken = new BindToken(newItemId);
            }
        }
        return currentBindToken;
    }

    protected Activity getActivity() {
        return activity;
    }

    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isItemSelected() {
        return this.selected;
    }

    @Override
    public final void setItemMetadata(Tuple item, RefreshablePlugin refreshablePlugin) {
        // Delegating to new metadata item logic
        MetadataItem metadataItem = MetadataItemFactory.fromTuple(item);
        // The Tuple path passes no token. refreshablePlugin is assigned only afterwards, so an
        // override of the two-argument method still sees the previous plugin.
        setItemMetadata(metadataItem, null);
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public void setItemMetadata(MetadataItem metadataItem, BindToken bindToken) {
        this.metadataItem = metadataItem;
    }

    /**
     * NONE clears the download mark, SCHEDULED_FOR_DOWNLOAD shows it without animation, and
     * DOWNLOADING shows it animated.
     */
    public void updateDownloadMarkStatus(DownloadMarkStatus markStatus) {
        switch (markStatus) {
            case NONE:
                statesLayerManager.setToDownload(false);
                statesLayerManager.enableDownloadAnimation(false);
                break;
            case SCHEDULED_FOR_DOWNLOAD:
                statesLayerManager.setToDownload(true);
                statesLayerManager.enableDownloadAnimation(false);
                break;
            case DOWNLOADING:
                statesLayerManager.setToDownload(true);
                statesLayerManager.enableDownloadAnimation(true);
                break;
        }
    }

    @Override
    public void setThumbnailPath(@Nullable String thumbPath, final BindToken bindToken) {
        // Decoding runs on an RxJava io thread so the caller never blocks on file reads; any
        // exception, such as a bad provider id, goes to RXUtils.LOG_ERROR.
        Completable
            .fromAction(
                () -> setThumbnailPathSynchronous(thumbPath, bindToken))
            .subscribeOn(
                    Schedulers.io())
            .subscribe(RXUtils.DO_NOTHING, RXUtils.LOG_ERROR);
    }

    /**
     * Synchronized on this view, so two path changes decode one at a time and do not overwrite the
     * shared thumbPath and mediaProviderId mid-decode. A null or empty path shows the placeholder.
     */
    private synchronized void setThumbnailPathSynchronous(@Nullable String thumbPath, final BindToken bindToken) {
        if (StringUtil.isNotNullNorEmpty(thumbPath)) {
            this.thumbPath = getThumbPath(thumbPath);
            showRealImage(bindToken);
        } else {
            showPlaceHolder(bindToken);
        }
    }

    /**
     * Reads only the header for the dimensions. If the file cannot be decoded, the reported sizes
     * are -1, so the result is false once the view has a size.
     */
    public boolean isThumbnailBigEnough(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return isThumbnailBigEnough(options.outWidth, options.outHeight);
    }

    @Override
    public void setThumbnailBitmap(Bitmap bitmap, BindToken bindToken) {
        setThumbnailBitmap(bitmap, true, bindToken);
    }

    @Override
    public boolean isThumbnailBigEnough(Bitmap bitmap) {
        return isThumbnailBigEnough(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Before layout the view is 0x0, so any bitmap counts as big enough.
     */
    private boolean isThumbnailBigEnough(int bitmapWidth, int bitmapHeight) {
        return bitmapWidth >= thumbImageView.getWidth()
                && bitmapHeight >= thumbImageView.getHeight();
    }

    /**
     * Chooses an inSampleSize that keeps the decoded region at least as large as the view. Example
     * with no recentering: a 4000x3000 image in a 200x150 view gives 20 and 20, so 20. With a crop
     * from (25,0) to (75,100) at density 2: width = 3000-1000 = 2000, times 2 is 4000, giving 20;
     * height = 3000, times 2 is 6000, giving 40; the minimum is 20.
     */
    private int getMaxPossibleSampleSize(int totalWidth, int totalHeight) {
        int width = totalWidth;
        int height = totalHeight;
        if (isRecenteringNeeded()) {
            double translateXPercentage = boundaryTopLeft.getX() / 100;
            double translateYPercentage = boundaryTopLeft.getY() / 100;
            double widthPercentage = boundaryBottomRight.getX() / 100;
            double heightPercentage = boundaryBottomRight.getY() / 100;

            // the minus is because we are specifying that how much we need to remove from the image
            // size to fit the cropping rectangle.
            int newWidth = (int) (widthPercentage * totalWidth - totalWidth * translateXPercentage);
            int newHeight = (int) (heightPercentage * totalHeight - totalHeight * translateYPercentage);
            // inSampleSize seems to react on pixel instead of dips so we need to scale before sending
            //  it to the method.
            float multiplier = Math.max(getResources().getDisplayMetrics().density, 1);
            width = (int) (newWidth * multiplier);
            height = (int) (newHeight * multiplier);
        }
        if (thumbImageView.getWidth() > 0 && thumbImageView.getHeight() > 0) {
            int widthInSampleSize = width / thumbImageView.getWidth();
            int heightInSampleSize = height / thumbImageView.getHeight();
            // Taking the smaller ratio keeps both axes covering the view, and the floor of 1
            // prevents 0 when the image is smaller than the view.
            return Math.max(1, Math.min(widthInSampleSize, heightInSampleSize));
        } else {
            // An unmeasured view gives no target size, so the image is decoded at full size.
            return 1;
        }
    }

    @Override
    public void setOnClickListener(final com.gallavio.client.ui.view.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        runOnUiThread(() -> {
            setClickable(true);
            setOnClickListener(view -> {
                setHighlighted(true);
                if (this.onClickListener != null) {
                    this.onClickListener.onClick();
                }
            });
        });
    }

    @Override
    public void setOnLongClickListener(final com.gallavio.client.ui.view.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
        runOnUiThread(() -> {
            setLongClickable(true);
            // Returning false when no listener is set leaves the long press unconsumed, so the
            // view's normal handling continues.
            setOnLongClickListener(view -> {
                setHighlighted(true);
                if (this.onLongClickListener != null) {
                    this.onLongClickListener.onLongClick();
                    return true;
                }
                return false;
            });
        });
    }

    @Deprecated
    public Tuple getItem() {
        if (metadataItem instanceof TupleMetadataItem) {
            TupleMetadataItem tupleMetadataItem = (TupleMetadataItem) metadataItem;
            return tupleMetadataItem.getTuple();
        } else {
            return null;
        }
    }

    @Deprecated
    public Long getItemId() {
        if (metadataItem instanceof TupleMetadataItem) {
            TupleMetadataItem tupleMetadataItem = (TupleMetadataItem) metadataItem;
            // The Tuple key is cast to Long, so other key types throw ClassCastException.
            return (Long) tupleMetadataItem.getTuple().getKey();
        } else {
            return null;
        }
    }

    @Override
    public void reset() {
        if (thumbImageView != null) {
            thumbImageView.setImageDrawable(null);
        }
        setItemSelected(false);
        statesLayerManager.resetMarks();
        mediaProviderId = -1;
        metadataItem = null;
    }

    /**
     * Sets the path of the item as the image source of this thumbnail.
     */
    public void showRealImage(BindToken bindToken) {
        if (thumbImageView == null) {
            return;
        }
        Bitmap bitmap = null;
        if (StringUtil.isNotNullNorEmpty(thumbPath)) {
            if (mediaProviderId != -1) {
                bitmap = getThumbnailFromProvider(mediaProviderId);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                setThumbImageDrawable(bitmapDrawable, true, bindToken);
            } else {
                setBitmapDrawable(bindToken);
            }
        }
    }

    /**
     * Showes a predefined placeholder image when it is not possible to
     * show the real one
     */
    private void showPlaceHolder(BindToken bindToken) {
        if (thumbImageView == null) {
            return;
        }
        setThumbImageResource(getPlaceHolderResourceId(), bindToken);
    }

    /**
     * Only local paths are marked recyclable. The drawable is posted first; then, if the file is
     * missing, the handler is given the Tuple, which is null for items not backed by a Tuple.
     */
    private void setBitmapDrawable(BindToken bindToken) {
        try {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), computeBitmap());
            // A null bitmap from a failed decode is still wrapped and posted, which clears the
            // previous picture.
            boolean fromLocalStorage = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            setThumbImageDrawable(bitmapDrawable, fromLocalStorage, bindToken);

            // If the thumbnail path is not null but the corresponding file does not
            // exist, call the missing thumbnail handler to get the thumbnail
            if (missingThumbnailHandler != null) {
                File thumbnailFile = new File(thumbPath);
                if (!thumbnailFile.exists()) {
                    Tuple item = getItem();
                    missingThumbnailHandler.handleMissingThumbnailForItem(item);
                }
            }
        } catch (OutOfMemoryError e) {
            // Trying to avoid it with a scaled bitmap
            Log.error(TAG_LOG, "OutOfMemoryError, trying to avoid it", e);
            AndroidMediaUtils mu = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
            Bitmap bitmap = null;
            boolean recyclable = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            bitmap = mu.getScaledImageBitmap(
                    mu.pxToDip(THUMBNAIL_SIZE),
                    mu.pxToDip(THUMBNAIL_SIZE),
                    thumbPath);
            if(bitmap != null) {
                setThumbnailBitmap(bitmap, recyclable, bindToken);
                if (missingThumbnailHandler != null) {
                    File thumbnailFile = new File(thumbPath);
                    if (!thumbnailFile.exists()) {
                        Tuple item = getItem();
                        missingThumbnailHandler.handleMissingThumbnailForItem(item);
                    }
                }
            }
        }
    }

    /**
     * Two paths: with the default boundary, AndroidMediaUtils crops to an aspect ratio of 2.0 and
     * the sample size computed here is not used. Otherwise only the boundary rectangle is decoded
     * with that sample size.
     */
    private Bitmap computeBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbPath, options);
        BitmapFactory.Options choppedOptions = new BitmapFactory.Options();
        // crop the proper part of the image even if the the scaling is not needed, (when I pass to
        // decodeRegion at least one of the two dimensions of the Rect there IS scaling, that's why
        // I removed one pixel).
        int sampleSize = getMaxPossibleSampleSize(options.outWidth, options.outHeight-1);
        choppedOptions.inSampleSize = sampleSize;
        if (!isRecenteringNeeded()) {
            return AndroidMediaUtils.loadToCroppedAspectRatio(thumbPath, 2.0F);
        } else {
            BitmapFactory.Options dimensionsOptions = new BitmapFactory.Options();
            dimensionsOptions.inJustDecodeBounds = true;
            // A second header-only pass yields the same dimensions as the first and feeds the crop
            // rectangle.
            BitmapFactory.decodeFile(thumbPath, dimensionsOptions);
            double translateXPercentage = boundaryTopLeft.getX() / 100;
            double translateYPercentage = boundaryTopLeft.getY() / 100;
            double widthPercentage = boundaryBottomRight.getX() / 100;
            double heightPercentage = boundaryBottomRight.getY() / 100;
            // Example: a 2000x1000 image with boundary (10,20)-(60,70) gives Rect(200, 200, 1200,
            // 700); the double-to-int casts truncate toward zero.
            double startingX = translateXPercentage * dimensionsOptions.outWidth;
            double startingY = translateYPercentage * dimensionsOptions.outHeight;
            double endingX = widthPercentage * dimensionsOptions.outWidth;
            double endingY = heightPercentage * dimensionsOptions.outHeight;
            try {
                //using regionDecoder we save memory.
                BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(thumbPath, false);
                try {
                    return bitmapRegionDecoder.decodeRegion(new Rect((int)startingX, (int)startingY, (int)endingX, (int)endingY), choppedOptions);
                } finally {
                    // The decoder is recycled in finally, so it is released whether decodeRegion
                    // returns or throws.
                    bitmapRegionDecoder.recycle();
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Something went wrong in bitmap decoding. Using the original bitmap.");
                //returning normal bitmap if the decoding fails.
                return BitmapFactory.decodeFile(thumbPath, choppedOptions);
            }
        }
    }

    /**
     * Exact comparison with the defaults, so any boundary that differs even slightly from
     * (0,0)-(100,100) switches to region decoding.
     */
    private boolean isRecenteringNeeded() {
        return boundaryTopLeft.getX() != 0.0 || boundaryTopLeft.getY() != 0.0 || boundaryBottomRight.getX() != 100.0 || boundaryBottomRight.getY() != 100.0;
    }

    /**
     * The token is checked on the UI thread when the runnable runs, so a rebind between decode and
     * post still blocks the stale image. A null token skips the check.
     */
    public void setThumbnailBitmap(final Bitmap bmp, final boolean recycable, final BindToken bindToken) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Don't set the drawable if the token is not valid
                if (bindToken != null && !bindToken.isValid()) {
                    return;
                }
                // Locking thumbImageView makes freeing, replacing and setting the recyclable flag
                // one step, so another setter cannot recycle a bitmap that was just installed.
                synchronized (thumbImageView) {
                    // The old bitmap is recycled before the new one is set, and only when it was
                    // marked recyclable.
                    freeBitmap(); // Free old bitmap
                    thumbImageView.setImageBitmap(bmp);
                    showingRecycableImage = recycable;
                }
            }
        });
    }

    /**
     * Unlike the other setters, this one forces CENTER_CROP, so drawables fill the cell and the
     * overflow is cut off.
     */
    protected void setThumbImageDrawable(final Drawable drawable, final boolean recycable, final BindToken bindToken) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Don't set the drawable if the token is not valid
                if (bindToken != null && !bindToken.isValid()) {
                    return;
                }
                synchronized (thumbImageView) {
                    freeBitmap(); // Free old bitmap
                    thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbImageView.setImageDrawable(drawable);
                    showingRecycableImage = recycable;
                }
            }

        });
    }

    protected void setThumbImageResource(final int resource, final BindToken bindToken) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Don't set the drawable if the token is not valid
                if (bindToken != null && !bindToken.isValid()) {
                    return;
                }
                synchronized (thumbImageView) {
                    freeBitmap(); // Free old bitmap
                    thumbImageView.setImageResource(resource);
                    showingRecycableImage = false;
                }
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the runnable at once when already on the UI thread; otherwise it
     * is posted.
     */
    protected void runOnUiThread(Runnable r) {
        getActivity().runOnUiThread(r);
    }

    /**
     * Callers hold the thumbImageView lock. The drawable is cleared after recycling, so the
     * ImageView never draws a recycled bitmap.
     */
    protected void freeBitmap() {
        Drawable drawable = thumbImageView.getDrawable();
        if (showingRecycableImage && (drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            // AndroidMediaUtils.isRecyclable makes the final decision, so a drawable marked
            // recyclable may still be kept.
            if (AndroidMediaUtils.isRecyclable(bitmapDrawable)) {
                bitmapDrawable.getBitmap().recycle();
            }
            thumbImageView.setImageDrawable(null);
        }
    }

    /**
     * resetMarks runs on the calling thread and everything else on the UI thread. The checks go in
     * priority order: disabled, then access denied, then pending upload, then origin, then no
     * origin. Only the first true branch applies.
     */
    protected void updateMarks() {
        // Reset all marks of the statesLayerManager
        statesLayerManager.resetMarks();

        runOnUiThread(new Runnable() {
            public void run() {
                if(!marksEnabled) {
                    statesLayerManager.setOverQuota(false);
                    statesLayerManager.setToUpload(false);
                    statesLayerManager.setVisibility(View.GONE);
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                } else if (updateAccessDeniedMark()) {
                    statesLayerManager.setOverQuota(true);
                    statesLayerManager.setToUpload(false);
                } else if (updateUploadMark()) {
                    // Update upload mark (we can't have upload and origin at the same time)
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                } else if (updateOriginState()) {
                    // Update origin state (the overQuota marks supersedes the other marks)
                    if (isOriginFacebook()) {
                        statesLayerManager.setIsFacebook(true);
                    }
                    if (isOriginDropbox()) {
                        statesLayerManager.setIsDropbox(true);
                    }
                    if (isOriginGmail()) {
                        statesLayerManager.setIsGmail(true);
                    }
                    if (isOriginInstagram()) {
                        statesLayerManager.setIsInstagram(true);
                    }
                } else {
                    statesLayerManager.setIsFacebook(false);
                    statesLayerManager.setIsDropbox(false);
                    statesLayerManager.setIsGmail(false);
                    statesLayerManager.setIsInstagram(false);
                }

                // Finally update the download status
                updateDownloadMark();
            }
        });
    }

    /**
     * Called on the UI thread from updateMarks and from the bus download listener. With no Tuple
     * item or no plugin, setToDownload is not called, so the download flag keeps its last value
     * and the animation is turned off.
     */
    protected void updateDownloadMark() {
        if(!marksEnabled) {
            statesLayerManager.setToDownload(false);
            statesLayerManager.enableDownloadAnimation(false);
            return;
        }

        boolean isToDownload = false;
        Tuple item = getItem();
        if (item != null && refreshablePlugin != null) {
            // Check if the item has a pending download
            isToDownload = Controller.getInstance().getPendingDownloadRepository()
                    .contains((Long)item.getKey(), refreshablePlugin.getId());
            statesLayerManager.setToDownload(isToDownload);
        }
        boolean enableAnimation = false;
        if (isToDownload) {
            // Check if this is the current download
            TransferEvent event = DownloadMonitor.getInstance().getLastDownloadEvent();
            if (event != null) {
                // Animates only when the latest download event names this item and its SyncSource;
                // a pending download that is not current shows a still mark.
                enableAnimation = isThisItem(event.itemInfo.itemId, event.itemInfo.refreshablePlugin);
            }
        }
        statesLayerManager.enableDownloadAnimation(enableAnimation);
     }

    /**
     * Reads the "sync_status" column of the bound Tuple; an undefined value counts as accessible.
     */
    protected boolean updateAccessDeniedMark() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }
        int i = item.getColIndexOrThrow("sync_status");
        // If the sync status is 2, the file is not accessible
        return !item.isUndefined(i)
                && item.getLongField(i) == 2;
    }

    /**
     * Returns whether the item waits for upload and sets the upload mark to match. Any defined
     * "upload_content_status" other than ITEM_COMPLETELY_UPLOADED or ITEM_COPYRIGHTED counts as
     * pending; an undefined status does not.
     */
    protected boolean updateUploadMark() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        boolean isToUpload = false;
        if (deviceMarkEnabled) {
            int indexColPseudoStatus = item.getColIndexOrThrow("upload_content_status");
            if (!item.isUndefined(indexColPseudoStatus)) {
                long pseudoStatus = item.getLongField(indexColPseudoStatus);
                isToUpload = pseudoStatus != MediaMetadata.ITEM_COMPLETELY_UPLOADED
                        && pseudoStatus != MediaMetadata.ITEM_COPYRIGHTED;
            }
        }
        if (!isToUpload) {
            // Disable the animation
            statesLayerManager.enableUploadAnimation(false);
        } else {
            // Check if this is the current upload and eventually enable the animation
            TransferEvent event = UploadsMonitor.getInstance().getLastUploadEvent();
            // When the upload is pending but the latest event is for another item, the animation
            // is left as it was rather than turned off.
            if (event != null && isThisItem(event.itemInfo.itemId, event.itemInfo.refreshablePlugin)) {
                statesLayerManager.enableUploadAnimation(true);
            }
        }

        statesLayerManager.setToUpload(isToUpload);
        return isToUpload;
    }

    protected boolean updateOriginState()  {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        return !MediaMetadataUtils.isOneMediaHubItem(item);
    }

    protected boolean isOriginFacebook() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isFacebookItem(item);
    }

    protected boolean isOriginDropbox() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isDropboxItem(item);
    }

    protected boolean isOriginGmail() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isGmailItem(item);
    }

    protected boolean isOriginInstagram() {
        Tuple item = getItem();
        if (item == null) {
            return false;
        }

        return MediaMetadataUtils.isInstagramItem(item);
    }

    /**
     * Stored only; marks change on the next updateMarks or updateDownloadMark call.
     */
    @Override
    public void setMarksEnabled(boolean enabled) {
        marksEnabled = enabled;
    }

    /**
     * Sets the handler for missing thumbnails
     *
     * @param handler the missing thumbnails handler
     */
    public void setMissingThumbnailHandler(MissingThumbnailHandler handler) {
        missingThumbnailHandler = handler;
    }

    /**
     * Lazily created and cached, so registerListeners and any later unregistration use the same
     * instance until resetMessageListeners.
     */
    protected BusMessageHandler getUploadMessageListener() {
        if (uploadMessageListener == null) {
            uploadMessageListener = new UploadMessageListener();
        }
        return uploadMessageListener;
    }

    protected BusMessageHandler getDownloadMessageListener() {
        if (downloadMessageListener == null) {
            downloadMessageListener = new DownloadMessageListener();
        }
        return downloadMessageListener;
    }

    /**
     * colorId is a color resource id, resolved with no theme.
     */
    public void setImageBackgroundColor(int colorId) {
        thumbImageView.setBackgroundColor(
                ResourcesCompat.getColor(
                        getResources(), colorId, null));
    }

    @Override
    public void setCenterBoundary(@NonNull Point topLeft, @NonNull Point bottomRight) {
        boundaryTopLeft = topLeft;
        boundaryBottomRight = bottomRight;
    }

    @Override
    public int getThumbWidth() {
        return thumbImageView.getWidth();
    }

    @Override
    public int getThumbHeight() {
        return thumbImageView.getHeight();
    }

    /**
     * @return the an async task to bind the drawable if this thumbnail support it
     */
    public MediaThumbnailView.BindDrawableTask bindDrawableAsync(BaseASyncCursorRVAdapter.MediaThumbnailViewHolder mediaThumbnailViewHolder) {
        return null;
    }

    /**
     * Build the desired {@link ImageView} for the actual view
     * @param activity the current activity
     * @return the {@link ImageView} to use to display the image
     */
    protected abstract ImageView buildView(Activity activity);
    protected abstract int getPlaceHolderResourceId();
    protected abstract Bitmap getThumbnailFromProvider(long mediaProviderId);

    /**
     * Used internally to get the proper thumbnail path starting from the original
     * uri. For provider uris the media provider id is stored and the uri is kept.
     */
    private String getThumbPath(String uri) {
        String path = "";
        if (uri.startsWith("file://") && uri.length() > 7) {
            path = uri.substring(7);
        } else if (uri.startsWith("provider://") && uri.length() > "provider://".length()) {
            mediaProviderId = Long.parseLong(uri.substring(11));
            path = uri;
        } else if (uri.startsWith("/")) {
            path = uri;
        }
        return path;
    }

    /**
     * Ignores messages for other items. It only starts or stops the upload animation; the upload
     * mark itself is left to updateUploadMark.
     */
    private class UploadMessageListener implements BusMessageHandler {
        public void receiveMessage(BusMessage message) {
            UploadTaskMessage uploadMsg = (UploadTaskMessage) message;
            if (!MediaBaseThumbnailView.this.isThisItem(uploadMsg.getItemId(), uploadMsg.getSyncSource())) {
                return;
            }
            // Check if the upload is starting or has ended
            if (uploadMsg.isStartMessage()) {
                statesLayerManager.enableUploadAnimation(true);
            } else if (uploadMsg.isCancelled() ||
                    uploadMsg.isCompletedMessage() ||
                    uploadMsg.isFailed()) {
                statesLayerManager.enableUploadAnimation(false);
            }
        }

        public boolean runOnSeparateThread() {
            return true;
        }
    }

    private class DownloadMessageListener implements BusMessageHandler {
        /**
         * Every download message triggers a full recheck, whichever item it concerns.
         */
        public void receiveMessage(BusMessage message) {
            // We don't need extra logic here, since every download/removal of a download
            // requires updating the download mark for all the views.
            updateDownloadMark();
        }

        public boolean runOnSeparateThread() {
            return true;
        }
    }

    /**
     * Consuming every event stops the view's own touch handling, so it never enters the pressed
     * state or fires click listeners.
     */
    protected class DisabledTouchListener implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Prevent from setting the pressed state
            return true;
        }
    }

    /**
     * Replaces View click detection: DOWN schedules a highlight after the tap timeout and a
     * long-click check after the long-press timeout; UP cancels the long click and posts the click
     * unless a long click already fired. setPressed and isPressed here refer to this listener's
     * own flag, not the View's pressed state.
     */
    public class ThumbnailTouchListener implements OnTouchListener {

        /**
         * Created on the first touch; touch events arrive on the UI thread, so the Handler binds
         * to the UI looper.
         */
        private Handler handler;
        private boolean pressed = false;
        private boolean longClickPerformed = false;
        private CheckClickRunnable checkClick = new CheckClickRunnable();
        private CheckLongClickRunnable checkLongClick = new CheckLongClickRunnable();

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setPressed(true);
                    longClickPerformed = false;
                    if (onLongClickListener != null) {
                        // Removing before posting keeps repeated DOWN events from stacking delayed
                        // checks.
                        getHandler().removeCallbacks(checkLongClick);
                        getHandler().postDelayed(checkLongClick, ViewConfiguration.getLongPressTimeout());
                    }
                    if (onClickListener != null) {
                        getHandler().removeCallbacks(checkClick);
                        getHandler().postDelayed(checkClick, ViewConfiguration.getTapTimeout());
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    getHandler().removeCallbacks(checkLongClick);
                    // Handle the click only if the pressed state, otherwise we are
                    // in the case of a show mode, where we don't want to check the click
                    if (isPressed()) {
                        setHighlighted(true);
                        if (!longClickPerformed && onClickListener != null) {
                            PerformClickRunnable performClick = new PerformClickRunnable();
                            // Handler.post returns false when the message cannot be queued, in
                            // which case the click runs right away.
                            boolean posted = getHandler().post(performClick);
                            // If failing to post the runnable, just perform the click manually
                            if (!posted) {
                                performClick();
                            }
                        } else {
                            // LongClick was performed, skip the highlight
                            setPressed(false);
                            setHighlighted(false);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    setPressed(false);
                    setHighlighted(false);
                    return true;
                }
            }
            // Other actions, such as ACTION_MOVE, are not consumed.
            return false;
        }

        private Handler getHandler() {
            if (handler == null) {
                handler = new Handler();
            }
            return handler;
        }

        /**
         * Runs after UP, so the press and highlight are cleared only after the callback returns.
         */
        private void performClick() {
            if (onClickListener != null) {
                onClickListener.onClick();
            }
            setPressed(false);
            setHighlighted(false);
        }

        /**
         * Only scheduled when onLongClickListener was set at DOWN. The flag keeps the following UP
         * from also firing a click.
         */
        private void performLongClick() {
            onLongClickListener.onLongClick();
            longClickPerformed = true;
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        private boolean isPressed() {
            return pressed;
        }

        private class PerformClickRunnable implements Runnable {
            public void run() {
                performClick();
            }
        }

        private class CheckLongClickRunnable implements Runnable {
            public void run() {
                // CANCEL does not remove this callback, so checking pressed stops a long click
                // after the gesture was cancelled.
                if (pressed) {
                    performLongClick();
                }
            }
        }

        private class CheckClickRunnable implements Runnable {
            public void run() {
                // Gives visual feedback while the finger is still down past the tap timeout;
                // releasing earlier gets the highlight from the UP handling instead.
                if (pressed) {
                    setHighlighted(true);
                }
            }
        }
    }
}
