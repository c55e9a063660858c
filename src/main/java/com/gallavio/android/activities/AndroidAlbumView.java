/*
 * Shows one album as a screen with a collapsing cover header, filling in its title, date,
 * item-and-share text and cover image. reloadLabel reads the label and builds its strings on an io
 * thread, then refreshes the header on the main thread. The cover image is fetched only when the
 * label's cover id differs from the one last requested. An app bar offset listener switches
 * between an expanded state, where the details fade in, and a collapsed state, where the title
 * shows on the toolbars; two flags track these states. Every subscription goes into one
 * CompositeDisposable, which is disposed in onDestroy together with the montage controller.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.SourceLabelFilteredAlbumViewController;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.LabelCoverView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Size;
import com.jazz.androidsync.R;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

public class AndroidAlbumView extends AndroidEditableLabelView implements MontagePlayer, LabelCoverView
{
    private static final String TAG_LOG = "AndroidAlbumView";

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    private RelativeLayout detailsRelativeLayout;
    private ImageView imageViewCover;
    private MontagePlayerController montagePlayerController;


    /**
     * Cover id last requested; it starts at 0, so a label whose cover id is 0 never triggers a
     * cover load.
     */
    private long coverGuid = 0L;
    /**
     * Starts true so that the first collapse-range callback, which asks to hide the title, is not
     * skipped by the early return in updateToolbarDisplay.
     */
    private boolean isTitleBeingDisplayed = true;
    /**
     * Set only by toggleDetailsViewWithAnimation; the offset listener reads it so the fade-in runs
     * once per return to the fully expanded state.
     */
    private boolean isDetailsBeingDisplayed = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * The same id is passed to Tooltip.make and Tooltip.remove, so a hint shown here can later be
     * taken down by id.
     */
    private int MONTAGE_TOOLTIP_ID = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageViewCover = (ImageView) findViewById(R.id.cover_img_holder);
        appBarLayout  = (AppBarLayout) findViewById(R.id.appbar);
        detailsRelativeLayout = (RelativeLayout)findViewById(R.id.cover_album_details);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        montagePlayerController = new MontagePlayerController(this);
        // Only starts the asynchronous load; the header text and cover are filled in later on the
        // main thread by updateCoverViewUI.
        reloadLabel();
        setOffsetChangedListener();
        loadCoverOnTopIfNecessary();
        View montageButton =  collapsingToolbarLayout.findViewById(R.id.cover_items_play_montage);
        montageButton.setOnClickListener( view -> playMontage());

    }

    @Override
    public void showMontageFeature(boolean show)
    {
        View montageButton = findViewById(R.id.cover_items_play_montage);
        if (montageButton != null)
        {
            // View.post queues the visibility change on the UI thread, so callers on other threads
            // can use this method.
            montageButton.post(
                    () -> montageButton.setVisibility( show ? View.VISIBLE : View.GONE));
        }


    }
    @Override
    public void showMontageHint(boolean showTip)
    {
        if (!showTip)
        {
            // A false flag removes the tooltip by its id and returns without touching the button.
            Tooltip.remove(this,MONTAGE_TOOLTIP_ID);
            return;
        }
        View montageButton = findViewById(R.id.cover_items_play_montage);
        // The hint is anchored only to a button that is currently visible; the tooltip is built in
        // a posted runnable after pending layout work.
        if (montageButton != null && montageButton.getVisibility() == View.VISIBLE)
        {
            montageButton.post(() -> postShowPlayMontageTooltip(montageButton));
        }
    }

    private void postShowPlayMontageTooltip(View view)
    {
        Tooltip.make(this,
                JITTipsController.getDefaultTooltipBuilder(view,
                        controller.getLocalization().getLanguage("try_montages_popup_message"),
                        MONTAGE_TOOLTIP_ID)).show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private Completable loadTheLabelData()
    {
        // Runs the lookup only when subscribed and stores the result in the shared theLabel field,
        // which may be null; every reader checks for that.
        return Completable.fromRunnable(
                () -> theLabel = Controller.getInstance().getLabels().getLabel(labelFilter));
    }

    private Completable updateItemsCountAndStringAsync()
    {

        return Completable.fromRunnable(
                () -> {
                    // With no label, the chain still completes, so updateCoverViewUI runs and
                    // shows empty strings.
                    if (theLabel == null)
                    {
                        return;
                    }
                    theLabel.buildLabelItemAndShareString(refreshablePlugin);
                });

    }

    private void updateCoverViewUI()
    {
        setLabelsDetails();
        updateToolbarDisplay(isTitleBeingDisplayed, true);
        loadCoverOnTopIfNecessary();
    }

    @Override
    public void reloadLabel()
    {
        // subscribeOn moves both runnables before observeOn onto the io scheduler, and the final
        // fromRunnable runs after observeOn on the main thread, so the views are touched only
        // there. Errors are only logged.
        compositeDisposable.add(loadTheLabelData()
              .andThen(updateItemsCountAndStringAsync())
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .andThen(Completable.fromRunnable(() -> updateCoverViewUI()))
              .subscribe(RXUtils.DO_NOTHING, RXUtils.LOG_ERROR));
    }

    private String getLabelTitle()
    {
        if (theLabel == null)
        {
            return "";
        }
        return theLabel.getName();
    }

    private void setOffsetChangedListener()
    {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // verticalOffset runs from 0 when fully expanded to minus totalScrollRange when
                // collapsed; for example, with a range of 600 and a toolbar 100 high, the
                // threshold is -400, so an offset of -300 hides the title and -450 shows it.
                if (verticalOffset > -(appBarLayout.getTotalScrollRange() - (toolbar.getHeight() * 2 /*Needed to take correct scroll measure*/)))
                {
                    //Hide title
                    updateToolbarDisplay(false/**hide the title **/);

                    // The details fade in only at the fully expanded position (offset 0), and only
                    // if they are not already shown.
                    if (verticalOffset == 0 && !isDetailsBeingDisplayed)
                    {
                        toggleDetailsViewWithAnimation(true/**show the details **/);
                    }
                }
                else
                {
                    updateToolbarDisplay(true/**show the title **/);
                }
            }
        });
    }

    private void setLabelsDetails ()
    {
        TextView titleTV = (TextView) findViewById(R.id.cover_txt_album_name);
        titleTV.setText(getLabelTitle());

        TextView dateTV = (TextView) findViewById(R.id.cover_txt_album_date);
        dateTV.setText(getDateRepresentation());

        TextView itemsShareTV = (TextView) findViewById(R.id.cover_txt_items_share);
        itemsShareTV.setText(getLabelItemsAndShare());
    }

    private String getLabelItemsAndShare ()
    {
        if ( theLabel == null)
        {
            return "";
        }
        return theLabel.getLabelItemsAndState(Controller.getInstance().getLocalization());
    }

    private String getDateRepresentation ()
    {
        if ( theLabel == null)
        {
            return "";
        }
        return theLabel.getDateRepresentation();
    }

    private void toggleDetailsViewWithAnimation (boolean showDetails)
    {
        AlphaAnimation anim;
        if (showDetails)
        {
            anim = new AlphaAnimation(0f, 1f);
        }
        else
        {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }
        //Remember whether the details are visible
        this.isDetailsBeingDisplayed = showDetails;

        // fillAfter keeps the final alpha, so faded-out details stay transparent after the 600 ms
        // animation ends.
        anim.setDuration(600);
        anim.setFillAfter(true);
        detailsRelativeLayout.startAnimation(anim);
    }

    private void updateToolbarDisplay(boolean showTitle)
    {
        updateToolbarDisplay(showTitle, false);
    }

    private void updateToolbarDisplay(boolean showTitle, boolean forceUpdate)
    {
        // forceUpdate lets updateCoverViewUI reapply the current state with new label text even
        // though the flag has not changed.
        if (!forceUpdate && this.isTitleBeingDisplayed == showTitle)
        {
            //Nothing to do
            return;
        }
        if (showTitle)
        {
            //Updating the toolbar title
            getViewController().updateToolbarTitle();
            //hide the details
            toggleDetailsViewWithAnimation(false /** hide details **/);
            //set the title on both toolbars
            toolbar.setTitle(getLabelTitle());
            collapsingToolbarLayout.setTitle(getLabelTitle());
        }
        else
        {
            //A blank title hides it
            toolbar.setTitle("");
            collapsingToolbarLayout.setTitle(" ");
        }
        this.isTitleBeingDisplayed = showTitle;
    }

    private void loadCoverOnTopIfNecessary()
    {
        // No label yet means nothing to look up; a later reloadLabel calls this again through
        // updateCoverViewUI.
        if (theLabel == null)
        {
            return;
        }
        else if (coverGuid == theLabel.getCoverId())
        {
            return;
        }

        // The id is recorded before the lookup, so a cover whose tuple is missing is not looked up
        // again until the label's cover id changes.
        coverGuid = theLabel.getCoverId();

        Tuple coverTuple = MediaMetadataUtils.getItemFromGuid(coverGuid, refreshablePlugin.getMetadataTable());
        if ( coverTuple == null )
        {
            return;
        }
        ThumbnailsProvider tp = new ThumbnailsProvider(
                refreshablePlugin.getSapiRemoteItemsRetriever(),
                refreshablePlugin.getThumbnailsNameProvider(),
                Controller.getInstance());

        // The thumbnail is requested at the image view's current width and height.
        Size requestedThumbnailSize = new Size(imageViewCover.getWidth(), imageViewCover.getHeight());

        compositeDisposable.add(tp.getThumbnailsAsync(coverTuple, refreshablePlugin, requestedThumbnailSize)
            .subscribe(this::setCover, RXUtils.LOG_ERROR));
    }

    @Override
    public void setCover(ThumbnailsProvider.ThumbnailInfo thumbnailInfo)
    {
        // The preview path is preferred and the thumbnail path is the fallback; the bitmap is
        // loaded with aspect ratio 2.0F on an io thread, and only the final setImageDrawable runs
        // on the main thread.
        compositeDisposable.add(Observable.fromCallable(() -> thumbnailInfo.previewPath != null ? thumbnailInfo.previewPath : thumbnailInfo.thumbnailPath)
                .map(path -> AndroidMediaUtils.loadToCroppedAspectRatio(path, 2.0F))
                .map(bitmap -> new BitmapDrawable(bitmap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> imageViewCover.setImageDrawable(drawable), RXUtils.LOG_ERROR));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_label_setcover:
            {
                // Without network, the picker is not opened, but the item is still reported as
                // handled.
                if ( hasNetwork() )
                {
                    launchPickItemActivity(theLabel, LabelActionsView.LaunchPickItemOptions.SETCOVER);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected SourceLabelFilteredAlbumViewController createViewController()
    {
        return new SourceLabelFilteredAlbumViewController(
                controller,
                this,
                refreshablePlugin,
                labelFilter);
    }

    @Override
    protected SourceLabelFilteredAlbumViewController getViewController()
    {
        return (SourceLabelFilteredAlbumViewController)super.getViewController();
    }

    @Override
    protected int getSourceFilteredViewResorce ()
    {
        return R.layout.actalbumsourcefilteredview;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // 3: request code of the cover picker
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER)
        {
            Bundle extra = intent.getExtras();
            long[] guids = extra.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);

            // Only the first GUID of the returned array becomes the cover.
            getViewController().setCover(guids[0], theLabel);
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode)
    {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE hides the toolbar while keeping its space, so the header layout does not shift
        // during action mode.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode)
    {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing stops pending label, thumbnail and cover work, so their callbacks do not touch
        // views after destruction.
        if ( compositeDisposable != null && !compositeDisposable.isDisposed())
        {
            compositeDisposable.dispose();
        }
        montagePlayerController.onDestroy();
    }
}
