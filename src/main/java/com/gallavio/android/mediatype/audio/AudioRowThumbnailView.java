/*
 * Shows one track as a list row: the title, an artist line that includes the album when known, a
 * color indicator, selection and highlight overlays, a cloud state layer, and an equalizer
 * animation while playing. buildView inflates vwmusictrack, keeps the child views, and posts their
 * attachment to the UI thread. setItemMetadata builds the texts and color, posts them behind a
 * bind-token check, and then refreshes marks. Playing, preparing and stopped states are delegated
 * to PluginToMarkAsPlaying, and this class starts the equalizer animation itself. Selection and
 * highlight changes are also posted to the UI thread, and the highlight shows only on rows that
 * are not selected.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.music.PluginToMarkAsPlaying;
import com.gallavio.android.widget.statelayer.BaseStateLayer;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

/**
 * An audio row thumbnail. 
 */
public class AudioRowThumbnailView extends MediaBaseThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = AudioRowThumbnailView.class.getSimpleName();

    private TextView lblArtist;

    private TextView lblTitle;
    private View vwSelected;
    private View vwHighlighted;
    private View vwCheckmark;


    private ImageView imgCoverImage;
    private FrameLayout imgPreparingContainer;
    private ImageView equalizerImageView;

    /**
     * Field initializers run after super(activity) returns, so this helper is created once per
     * view with this view as its playing-state target.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);

    /**
     * Constructor.
     * @param activity The current activity
     */
    public AudioRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);
        // Non-audio items get only the base binding: no text, no color, and no mark refresh.
        if (item instanceof AudioMetadataItem) {
            AudioMetadataItem details = (AudioMetadataItem) item;
            String trackArtist = details.getTrackArtist();
            String trackAlbum = details.getTrackAlbum();
            String trackTitle = details.getTrackTitle();

            AppInitializer appInitializer = AppInitializer.i(getContext());
            Localization localization = appInitializer.getLocalization();

            int color = appInitializer.getCustomization().pickColorForTrackIcon(item.getSize());
            // A missing artist is replaced by the localized "unknown artist" text.
            if (StringUtil.isNullOrEmpty(trackArtist)) {
                trackArtist = localization.getLanguage("musicview_unknown_artist");
            }

            String artistLabelValue;
            
            // With an album the line reads "Artist (Album)", for example "Muse (Drones)"; without
            // one it is just the artist.
            if(StringUtil.isNotNullNorEmpty(trackAlbum)) {
                artistLabelValue = trackArtist + " (" + trackAlbum + ")";
            } else {
                artistLabelValue = trackArtist;
            }

            // Ensure the ui is changed on the ui thread
            setDataOnUIThread(trackTitle, artistLabelValue, color, bindToken);

            // Update the marks accordingly to the item status
            updateMarks();
        }
    }

    private void setDataOnUIThread(final String trackTitle,
            final String trackArtist,
            final int color,
            final ThumbnailView.BindToken bindToken) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Drops the update if the row has been rebound to another item since the post.
                if (bindToken != null && !bindToken.isValid()) {
                    return;
                }
                lblTitle.setText(trackTitle);
                lblArtist.setText(trackArtist);
                // The preparing container is filled with the track color, and the cover's
                // indicator layer is tinted with it.
                imgPreparingContainer.setBackgroundColor(color);
                ((LayerDrawable) imgCoverImage.getBackground()).findDrawableByLayerId(R.id.audio_color_indicator).
                setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    public void setItemSelected(boolean bSelected) {
        final boolean selected = bSelected;
        runOnUiThread(new Runnable() {
            public void run() {
                // The base selection state and both overlays change together on the UI thread.
                AudioRowThumbnailView.super.setItemSelected(selected);
                vwSelected.setVisibility(selected ? VISIBLE : GONE);
                vwCheckmark.setVisibility(selected ? VISIBLE : GONE);
            }
        });
    }

    /**
     * Change the background color to signal when the item is highlighted
     * @param highlighted true if the item is highlighted,
     * false if the item is normal
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        final boolean isHighlighted = highlighted;
        runOnUiThread(new Runnable() {
            public void run() {
                // Selection takes precedence: a selected row hides the highlight overlay even when
                // highlighted is true.
                if (!isItemSelected() && isHighlighted) {
                    vwHighlighted.setVisibility(VISIBLE);
                } else {
                    vwHighlighted.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.empty_music;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long thumbnailId) {
        // No provider thumbnail for audio tracks
        return null;
    }
    
    @Override
    public void reset() {
        // Clears the texts so a recycled row does not briefly show the previous track.
        lblTitle.setText("");
        lblArtist.setText(""); 
        super.reset();
    }

    @Override
    protected ImageView buildView(final Activity activity) {

        final LayoutInflater myInflater = LayoutInflater.from(getContext());
        final View view = myInflater.inflate(R.layout.vwmusictrack, null);
        lblArtist = (TextView) view.findViewById(R.id.two_lines_row_lbl_subtitle);
        lblTitle = (TextView) view.findViewById(R.id.two_lines_row_lbl_title);
        vwSelected = view.findViewById(R.id.rowlayout_overlay_selected);
        vwHighlighted = view.findViewById(R.id.rowlayout_overlay_highlighted);
        vwCheckmark = view.findViewById(R.id.rowlayout_selected_checkmark);
        imgCoverImage = (ImageView) view.findViewById(R.id.musictrack_imgcover);
        equalizerImageView = (ImageView) view.findViewById(R.id.musictrack_imgequalizer);
        imgPreparingContainer = (FrameLayout) view.findViewById(R.id.musictrack_imgpreparing);
        final FrameLayout rowStatus = (FrameLayout) view.findViewById(R.id.musictrack_state_icon);
        // Uses the inherited state layer manager to build the full cloud-state layer placed in the
        // row's status frame.
        final BaseStateLayer cloudStateLayer = statesLayerManager.createFullStateLayer(activity);

        cloudStateLayer.setImageResource(R.drawable.all_layers_centered);
        // The row is attached before its status frame receives the state layer, both on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
                rowStatus.addView(cloudStateLayer);
            }
        });
        setOnTouchListener(new ThumbnailTouchListener());

        return imgCoverImage;
    }

    @Override
    public void markAsPlaying() {

        Log.trace(TAG_LOG, "markAsPlaying");

        this.pluginToMarkAsPlaying.markAsPlaying();

        if (this.equalizerImageView != null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) this.equalizerImageView.getDrawable();
            // Reuses the image's current drawable if it has one, otherwise loads
            // equalizer_animation; either way it must be an AnimationDrawable or the cast throws.
            if (frameAnimation == null) {
                frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            this.equalizerImageView.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }
    }

    @Override
    public void markAsPreparing() {

        Log.trace(TAG_LOG, "markAsPreparing");

        // Preparing only delegates; the equalizer is not touched.
        this.pluginToMarkAsPlaying.markAsPreparing();
    }

    /**
     * Called when a playing item stops.
     */
    @Override
    public void markAsNonPlaying () {

        Log.trace(TAG_LOG, "markAsNonPlaying");

        // The equalizer animation is not stopped here; only the helper's changes and showRealImage
        // run.
        this.pluginToMarkAsPlaying.markAsNonPlaying();

        showRealImage(null);
    }


    @Override
    public void showRealImage(ThumbnailView.BindToken bindToken) {
        // Audio rows show no real image
    }

}
