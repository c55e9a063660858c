/*
 * Shows one album as a label collection in a mosaic layout, with a collapsing header that holds
 * the album cover, its name, its item and share state, and a montage play button. A listener on
 * the app bar offset switches between the expanded view, where the details are faded in and the
 * title is blank, and the collapsed view, where the toolbar shows the label name. The cover bitmap
 * is fetched on a background thread from the injected provider, using the cover id passed in the
 * intent extras. The screen controller is initialized in onCreate and destroyed in onDestroy,
 * together with the montage controller and pending disposables.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.AlbumCollectionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IAlbumCollectionScreenController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.AlbumCollectionScreen;
import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.jazz.androidsync.R;

import io.reactivex.disposables.CompositeDisposable;

import it.sephiroth.android.library.tooltip.Tooltip;

import javax.inject.Inject;

/**
 * Extends {@link AndroidLabelCollectionScreen} in order to show
 * album details as well.
 * The {@link CollapsingToolbarLayout} and the {@link AppBarLayout} are
 * used in order to implement this behaviour.
 */
public class AndroidAlbumCollectionScreen extends AndroidLabelCollectionScreen implements AlbumCollectionScreen {

    private static final String TAG_LOG = AndroidAlbumCollectionScreen.class.getSimpleName();

    /**
     * Intent extra keys read by getLabelCoverId and getLabelItemsCount. The Intent must carry
     * extras, because the result of getExtras is dereferenced without a check.
     */
    public static final String EXTRA_ALBUM_COVER_ID = "EXTRA_ALBUM_COVER_ID";
    public static final String EXTRA_ALBUM_ITEMS_COUNT = "EXTRA_ALBUM_ITEMS_COUNT";
    /**
     * A fixed id lets showMontageHint(false) remove the same tooltip that showMontageHint(true)
     * created.
     */
    private static final int MONTAGE_TOOLTIP_ID = 998;

    private Toolbar toolbar;
    private ImageView imageViewCover;
    private RelativeLayout detailsRelativeLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;

    @Inject
    LabelRemoteBitmapsProvider labelRemoteBitmapsProvider;

    /**
     * Starts true to match the title set in loadAlbumInfo. The first offset callback at 0 then
     * clears the title and fades the details in, since isDetailsBeingDisplayed starts false.
     */
    private boolean isTitleBeingDisplayed = true;
    private boolean isDetailsBeingDisplayed = false;
    private IAlbumCollectionScreenController screenController;
    private MontagePlayerController montagePlayercontroller;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void injectComponent(AppComponent appComponent) {
        // Fills labelRemoteBitmapsProvider, which loadCover relies on.
        appComponent.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        imageViewCover = findViewById(R.id.cover_img_holder);
        appBarLayout = findViewById(R.id.appbar);
        detailsRelativeLayout = findViewById(R.id.cover_album_details);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        screenController = AlbumCollectionScreenController.getDefaultInstance();
        // The controller is bound to this screen before the album info is loaded.
        screenController.init(this);

        loadAlbumInfo();
        setOffsetChangedListener();

        montagePlayercontroller = new MontagePlayerController(this);
        collapsingToolbarLayout.findViewById(R.id.cover_items_play_montage).setOnClickListener(view -> playMontage());
    }

    @Override
    public void showMontageFeature(boolean show) {
        View view;
        if (show) {
            // View.post runs the visibility change on the UI thread, so this method can be called
            // from any thread; the change only takes effect when the posted task runs.
            view = collapsingToolbarLayout.findViewById(R.id.cover_items_play_montage);
            view.post(() -> view.setVisibility(View.VISIBLE));
        } else {
            view = collapsingToolbarLayout.findViewById(R.id.cover_items_play_montage);
            view.post(() -> view.setVisibility(View.GONE));
        }
    }

    @Override
    public void showMontageHint(boolean show) {
        if (!show) {
            Tooltip.remove(AndroidAlbumCollectionScreen.this, MONTAGE_TOOLTIP_ID);
            return;
        }

        Localization localization = Controller.getInstance().getLocalization();
        String montageTooltipText = localization.getLanguage("try_montages_popup_message");

        View anchorView = collapsingToolbarLayout.findViewById(R.id.cover_items_play_montage);
        // The hint is shown only while the button is visible. Because showMontageFeature posts its
        // change, a hint requested right after showMontageFeature(true) may not yet find the
        // button visible.
        if (anchorView != null && anchorView.getVisibility() == View.VISIBLE) {
            Tooltip.make(this, JITTipsController.getDefaultTooltipBuilder(anchorView, montageTooltipText, MONTAGE_TOOLTIP_ID).build()
            ).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenController.destroy();
        // Disposes pending subscriptions only if not already disposed.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        montagePlayercontroller.onDestroy();
    }

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    /**
     * Set details album info for toolbar
     */
    protected void loadAlbumInfo() {
        // The label is looked up on the calling thread; the views are then updated and the cover
        // load is started on the UI thread.
        Label label = new Labels().getLabelByGuid(getLabelId());
        runOnUiThread(() -> {
            TextView textViewLabelName = findViewById(R.id.cover_txt_album_name);
            textViewLabelName.setText(getLabelName());
            TextView textViewItemsShare = findViewById(R.id.cover_txt_items_share);
            textViewItemsShare.setText(label.getLabelItemsAndState(Controller.getInstance().getLocalization()));
            // The collapsing title is set only while the title is meant to be shown, so a load
            // during the expanded state does not bring the title back.
            if (isTitleBeingDisplayed) {
                collapsingToolbarLayout.setTitle(getLabelName());
            }
            loadCover();
        });
    }

    /**
     * Update album details view
     */
    @Override
    public void updateView() {
        // Refreshes only the item and share text; the name and cover stay as loaded.
        Label label = new Labels().getLabelByGuid(getLabelId());
        runOnUiThread(() -> {
            TextView textViewItemsShare = findViewById(R.id.cover_txt_items_share);
            textViewItemsShare.setText(label.getLabelItemsAndState(Controller.getInstance().getLocalization()));
        });
    }

    /**
     * Add offset changed listener
     */
    private void setOffsetChangedListener() {
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            // Example: with a total scroll range of 500 and a toolbar height of 100, the threshold
            // is -400. Offsets from 0 to -399 count as expanded, which hides the title, and
            // exactly 0 also fades in the details if they are hidden. Offsets of -400 or lower
            // count as collapsed, which shows the title and fades out the details.
            if (verticalOffset > -(appBarLayout.getTotalScrollRange() - toolbar.getHeight())) {
                updateToolbarDisplay(false);
                if (verticalOffset == 0 && !isDetailsBeingDisplayed) {
                    toggleDetailsViewWithAnimation(true);
                }
            } else {
                updateToolbarDisplay(true);
            }
        });
    }

    /**
     * If show is true, it will display details relative layout (that contains
     * cover info), else it will hide it (its opacity).
     *
     * @param show
     */
    private void toggleDetailsViewWithAnimation(boolean show) {
        AlphaAnimation alphaAnimation;
        if (show) {
            alphaAnimation = new AlphaAnimation(0, 1);
        } else {
            alphaAnimation = new AlphaAnimation(1, 0);
        }
        // The flag changes when the animation starts, not when it ends, so a fade-in is not
        // started again while one is already running.
        isDetailsBeingDisplayed = show;

        alphaAnimation.setDuration(600);
        // Keeps the final alpha after the animation; without it a faded-out layout would jump back
        // to fully visible.
        alphaAnimation.setFillAfter(true);
        detailsRelativeLayout.startAnimation(alphaAnimation);
    }

    /**
     * Method in charge of update toolbar title according with current scrolling.
     * If {@code showTitle} is true title will be displayed else the only label
     * will be hidden.
     * According with title display it updates {@code isTitleBeingDisplayed}
     * boolean too
     *
     * @param showTitle
     */
    private void updateToolbarDisplay(boolean showTitle) {
        // Acts only when the state changes, so the offset callbacks, which fire on every scroll
        // step, do not restart the fade animation.
        if (showTitle != isTitleBeingDisplayed) {
            if (showTitle) {
                updateToolbarTitle();
                toggleDetailsViewWithAnimation(false);
                // The collapsing layout draws the title, so it takes the toolbar's new title.
                collapsingToolbarLayout.setTitle(toolbar.getTitle());
            } else {
                toolbar.setTitle("");
                collapsingToolbarLayout.setTitle(" ");
            }
            isTitleBeingDisplayed = showTitle;
        }
    }

    /**
     * Update toolbar title according with actual label name.
     */
    private void updateToolbarTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getLabelName());
        }
    }

    /**
     * Load label's cover image using an {@link AsyncTask} task in order to avoid
     * blocking the UI thread.
     */
    private void loadCover() {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                // Runs on a background thread. A null bitmap yields null, which leaves the current
                // image in place.
                Bitmap albumCoverBitmap = labelRemoteBitmapsProvider.getCoverBitmap(getLabelCoverId(), getSharedLabelGuid());
                if (albumCoverBitmap == null) {
                    return null;
                }
                return new BitmapDrawable(getApplicationContext().getResources(), albumCoverBitmap);
            }

            @Override
            protected void onPostExecute(Drawable image) {
                // Runs on the UI thread, so the image view can be updated here.
                if (image != null) {
                    imageViewCover.setImageDrawable(image);
                }
            }
        }.execute(new Void[]{});
    }

    private long getLabelCoverId() {
        return getIntent().getExtras().getLong(EXTRA_ALBUM_COVER_ID);
    }

    private int getLabelItemsCount() {
        return getIntent().getExtras().getInt(EXTRA_ALBUM_ITEMS_COUNT);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Hides the toolbar while the action mode bar is shown; it is made visible again when the
        // action mode finishes.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
    }

    @Override
    protected int getSourceFilteredViewResorce() {
        return R.layout.actalbumsourcefilteredview;
    }
}
