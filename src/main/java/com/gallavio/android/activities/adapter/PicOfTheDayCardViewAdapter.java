/*
 * Supplies at most one card, the picture of the day, to the multi-adapter wrapper under a single
 * fixed view type. requestUpdate fetches the metadata and its big thumbnail on a background
 * thread, then publishes them on the main thread, after which getItemCount switches between 0 and
 * 1. Each bind sets the bitmap on a cover thumbnail view, opens the preview screen on click and
 * rebuilds the card's action menu. Menu selections go to the share, discard and go-to-date
 * controllers or to the manager's import.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.MetadataThumbnailsProvider;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayGoToDateController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayShareController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;

public class PicOfTheDayCardViewAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<PicOfTheDayCardViewAdapter.PicOfTheDayViewHolder> {

    /**
     * Metadata and bitmap live in one object so the main thread replaces both with a single
     * assignment.
     */
    private class PicOfTheDayInfo {
        private MetadataBasicInfo metadataBasicInfo;
        private Bitmap picOfTheDayBitmap;

        PicOfTheDayInfo(MetadataBasicInfo metadataBasicInfo, Bitmap picOfTheDayBitmap) {
            this.metadataBasicInfo = metadataBasicInfo;
            this.picOfTheDayBitmap = picOfTheDayBitmap;
        }
    }

    class PicOfTheDayViewHolder extends RecyclerView.ViewHolder {
        private AndroidThumbnailView coverView;
        private ActionMenuView menuView;

        PicOfTheDayViewHolder(View itemView, AndroidThumbnailView coverView, ActionMenuView menuView) {
            super(itemView);
            this.coverView = coverView;
            this.menuView = menuView;
        }

        AndroidThumbnailView getCoverView() {
            return coverView;
        }

        ActionMenuView getMenuView() {
            return menuView;
        }
    }

    private static final String TAG_LOG = "PicOfTheDayCardViewAdapter";

    private static final String PIC_OF_THE_DAY_TYPE_STRING = "picOfTheDay_viewType";
    /**
     * Must not collide with view types of the other adapters in the same wrapper.
     */
    public static final int PIC_OF_THE_DAY_VIEW_TYPE = 72;

    /**
     * Per-instance map filled with one entry in the constructor, so getViewTypeCount returns 1.
     */
    private final Map<String, Integer> VIEW_TYPE_MAP = new HashMap<String, Integer>();


    private final Screen containerScreen;
    /**
     * Volatile because the worker thread in requestUpdate writes it while other threads read it
     * through isLoading.
     */
    private volatile boolean isLoading = false;

    private PicOfTheDayInfo picOfTheDayInfo;
    private final PicOfTheDayManager picOfTheDayManager;
    private final PicOfTheDayShareController shareController;
    private final PicOfTheDayDiscardController discardController;
    private final PicOfTheDayGoToDateController goToDateController;


    public PicOfTheDayCardViewAdapter(Screen containerScreen) {
        Controller controller = Controller.getInstance();
        VIEW_TYPE_MAP.put(PIC_OF_THE_DAY_TYPE_STRING, PIC_OF_THE_DAY_VIEW_TYPE);

        this.containerScreen = containerScreen;
        picOfTheDayManager = PicOfTheDayManager.getNewInstance();
        // The share controller gets this adapter's menu dispatch as a callback, so items it
        // handles route back through onMenuItemSelected.
        shareController = new PicOfTheDayShareController(containerScreen, item -> onMenuItemSelected(item), picOfTheDayManager, controller);
        discardController = PicOfTheDayDiscardController.getNewInstance(containerScreen);
        goToDateController = PicOfTheDayGoToDateController.getNewInstance();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        // A new wrapper around the same map is created on every call.
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public PicOfTheDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cover comes from the factory for the "picture" media type; the constructor call at
        // the end casts it to AndroidThumbnailView.
        ThumbnailView thumbnailView = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen).
                getThumbnailViewFactoryForType("picture").createCoverThumbnailView();
        Context context = parent.getContext();


        View thumbnailAsView = (View) thumbnailView.getThumbnailView();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_pic_of_the_day_card, parent, false);
        LinearLayout coverViewContainer = (LinearLayout) rootView.findViewById(R.id.pic_of_the_day_cover);
        // Placeholder children from the inflated layout are removed so only the thumbnail
        // container shows.
        coverViewContainer.removeAllViews();
        FrameLayout thumbnailAsViewContainer = new FrameLayout(context);
        thumbnailAsViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        thumbnailAsViewContainer.addView(thumbnailAsView);
        coverViewContainer.addView(thumbnailAsViewContainer);


        ActionMenuView pocMenuView = (ActionMenuView) rootView.findViewById(R.id.pic_of_the_day_menu);

        return new PicOfTheDayViewHolder(rootView, (AndroidThumbnailView) thumbnailView, pocMenuView);
    }

    @Override
    public void onBindViewHolder(final PicOfTheDayViewHolder holder, int position) {
        // With no info getItemCount is 0, so this guard only matters for a bind racing an update.
        if (picOfTheDayInfo == null) {
            return;
        }
        // The token built from the item's guid ties the bitmap to this item.
        ThumbnailView.BindToken token = new ThumbnailView.BindToken(picOfTheDayInfo.metadataBasicInfo.getGuid());
        holder.getCoverView().setThumbnailBitmap(picOfTheDayInfo.picOfTheDayBitmap, false, token);
        holder.getCoverView().setOnClickListener(() -> {
            Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, null, 134, containerScreen);
        });
        // Rebuilt on every bind because recycled holders keep the previous menu.
        setupMenuView(holder.getMenuView());
    }

    @Override
    public final int getItemViewType(int position) {
        return PIC_OF_THE_DAY_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // Either the single card or nothing, depending on whether requestUpdate has published
        // info.
        return picOfTheDayInfo == null ? 0 : 1;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isVisible() {
        return picOfTheDayInfo != null;
    }

    public void requestUpdate(Runnable onCompletedAction) {
        // Without server support the current info stays as is and onCompletedAction is not run.
        if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.PIC_OF_THE_DAY)) {
            return;
        }
        // Each call starts its own thread; nothing here prevents two updates from running at once.
        new Thread(() -> {
            try {
                isLoading = true;
                MetadataBasicInfo metadataBasicInfo = picOfTheDayManager.getPicOfTheDay();
                final PicOfTheDayInfo newInfo;
                if (metadataBasicInfo != null) {
                    MetadataThumbnailsProvider mtp = new MetadataThumbnailsProvider(metadataBasicInfo);
                    Bitmap bitmap = mtp.getBigThumbnailBitmap();
                    newInfo = new PicOfTheDayInfo(metadataBasicInfo, bitmap);
                } else {
                    Log.info(TAG_LOG, () -> "No pic of the day is available");
                    newInfo = null;
                }
                // Cleared before the post, so isLoading can read false while the new info is not
                // yet visible.
                isLoading = false;
                runActionOnUiThread(() -> {
                    // Assigned on the main thread; no notify call is made here, so a refresh must
                    // come from onCompletedAction or elsewhere.
                    picOfTheDayInfo = newInfo;
                    if (onCompletedAction != null) {
                        onCompletedAction.run();
                    }
                });
            } catch (Exception e) {
                // On failure the info is unchanged and onCompletedAction is not run; finally
                // resets the flag in both cases.
                Log.error(TAG_LOG, () -> "Error getting the pic of the day", e);
            } finally {
                isLoading = false;
            }
        }).start();
    }


    private void setupMenuView(ActionMenuView menuView) {
        final Menu menu = menuView.getMenu();
        // Clearing first keeps repeated binds from stacking duplicate menu items.
        menu.clear();

        SupportMenuInflater menuInflater = new SupportMenuInflater(getStyledContext());
        menuInflater.inflate(R.menu.menu_pic_of_the_day_cardview, menu);

        MenuBuilder mb = menuView.peekMenu();

        // Without a MenuBuilder the callback is not installed, and selections are not handled
        // here.
        if (mb == null) {
            return;
        }

        mb.setCallback(new MenuBuilder.Callback() {

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                return PicOfTheDayCardViewAdapter.this.onMenuItemSelected(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
                //nothing to do here
            }
        });
    }

    /**
     * True for each known id; false otherwise so the menu system can try other handlers.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuid_pic_of_the_day_import:
                picOfTheDayManager.importPicOfTheDayAsync();
                break;
            case R.id.menuid_pic_of_the_day_share:
                // The share item only prepares its submenu; the submenu entries arrive through the
                // cases below.
                shareController.setupShareSubmenu(item);
                break;
            case R.id.menuid_get_link:
                shareController.shareWithGetLink();
                break;
            case R.id.menuid_share_via:
                shareController.shareWithNativeApp();
                break;
            case R.id.menuid_post_to_blog:
                shareController.shareWithBlog();
                break;
            case R.id.menuid_post_to_family:
                shareController.shareWithFamily();
                break;
            case R.id.menuid_pic_of_the_day_discard:
                discardController.discardWithUndo();
                break;
            case R.id.menuid_pic_of_the_day_go_to_date:
                // Scrolling to the item happens only when the container screen is an
                // AndroidMainScreen.
                goToDateController.handleGoToDate(mediaItem -> {
                    if (containerScreen instanceof AndroidMainScreen) {
                        ((AndroidMainScreen) containerScreen).showGalleryAndScrollToItem(mediaItem);
                    }
                });
                break;
            default:
                return false;
        }
        return true;
    }

    private Context getStyledContext() {
        // containerScreen must also be a Context, or this cast throws ClassCastException.
        return new ContextThemeWrapper(((Context) containerScreen), R.style.album_white_toolbar);
    }

    private void runActionOnUiThread(Runnable action) {
        if (action != null) {
            // Posting to the main looper queues the action even when already on the main thread,
            // so it runs after the current work.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(action);
        }
    }

}
