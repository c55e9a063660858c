/*
 * Wraps one inflated transfer card. It gives renderers setters for the card's texts, progress bar,
 * overlay, error image, control buttons and thumbnail, plus click streams for the card and both
 * buttons. Every setter looks up its child with findViewById on each call instead of caching it.
 * The only state kept is the current media type and thumbnail path, which let setThumbnail reuse
 * the thumbnail widget and skip reloading an unchanged image.
 */
package com.gallavio.android.widget.transfer;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.mediatype.audio.AudioOperationThumbnailView;
import com.gallavio.android.mediatype.file.FileOperationThumbnailView;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;
import com.jakewharton.rxbinding2.view.RxView;
import com.jazz.androidsync.R;

import io.reactivex.Observable;

public class TransferViewHolder {

    private final View view;
    private final Screen screen;

    /**
     * These two fields record what the thumbnail area shows now. A new media type resets the path
     * to null, so the fresh widget loads the image again.
     */
    private String currentMediaType;
    private String currentThumbnailPath;

    public TransferViewHolder(Screen screen, View view) {
        this.screen = screen;
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * INVISIBLE keeps the card's space in the layout; only the control buttons are ever set to
     * GONE.
     */
    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitle(String title) {
        ((TextView) view.findViewById(R.id.transferview_title)).setText(title);
    }

    public void setSubtitle(String subtitle) {
        ((TextView) view.findViewById(R.id.transferview_subtitle)).setText(subtitle);
    }

    public void setDetails(String details) {
        ((TextView) view.findViewById(R.id.transferview_details)).setText(details);
    }

    public void setProgressBarVisible(boolean visible) {
        ((ProgressBar) view.findViewById(R.id.transferview_progress)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressBarIndeterminate(boolean indeterminate) {
        ((ProgressBar) view.findViewById(R.id.transferview_progress)).setIndeterminate(indeterminate);
    }

    public void setErrorImage(int resId) {
        ((ImageView) view.findViewById(R.id.transferview_errorimage)).setImageResource(resId);
    }

    public void setErrorImageVisible(boolean visible) {
        ((ImageView) view.findViewById(R.id.transferview_errorimage)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null progress makes the bar indeterminate at 0; otherwise getPercentage() is applied.
     * Example: a percentage of 40 is set with animation on API 24 and later, where the
     * two-argument setProgress exists, and without animation on older releases.
     */
    public void setProgress(Progress progress) {
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.transferview_progress);
        progressBar.setIndeterminate(progress == null);
        int progressPercentage = progress != null ? progress.getPercentage() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progressPercentage, true);
        } else {
            progressBar.setProgress(progressPercentage);
        }
    }

    public void setThumbnailOverlayVisible(boolean visible) {
        view.findViewById(R.id.transferview_overlay).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The order matters. setupThumbnailView may replace the widget and reset the recorded path, so
     * the path is applied after it. A null media type yields a null widget, and the three steps
     * after it then do nothing.
     */
    public void setThumbnail(String mediaType, String fileName, String thumbnailPath, Long fileSize) {
        ThumbnailView thumbnailView = setupThumbnailView(mediaType);
        setThumbnailPath(thumbnailView, thumbnailPath);
        setThumbnailFileName(thumbnailView, fileName);
        setThumbnailFileSize(thumbnailView, fileSize);
    }

    /**
     * RxView.clicks emits each tap on the card, and the renderers map these taps to intents.
     */
    public Observable<Object> cardClicks() {
        return RxView.clicks((CardView) view.findViewById(R.id.transferview_card));
    }

    /**
     * GONE removes both buttons from the layout, unlike the INVISIBLE used for the other parts.
     */
    public void hideControlButtons() {
        ((ImageButton) view.findViewById(R.id.transferview_control_button_resume)).setVisibility(View.GONE);
        ((ImageButton) view.findViewById(R.id.transferview_control_button_pause)).setVisibility(View.GONE);
    }

    public void showResumeControlButton() {
        ((ImageButton) view.findViewById(R.id.transferview_control_button_resume)).setVisibility(View.VISIBLE);
        ((ImageButton) view.findViewById(R.id.transferview_control_button_pause)).setVisibility(View.GONE);
    }

    public void showPauseControlButton() {
        ((ImageButton) view.findViewById(R.id.transferview_control_button_resume)).setVisibility(View.GONE);
        ((ImageButton) view.findViewById(R.id.transferview_control_button_pause)).setVisibility(View.VISIBLE);
    }

    public Observable<Object> controlPauseButtonClicks() {
        return RxView.clicks((ImageButton) view.findViewById(R.id.transferview_control_button_pause));
    }

    public Observable<Object> controlResumeButtonClicks() {
        return RxView.clicks((ImageButton) view.findViewById(R.id.transferview_control_button_resume));
    }

    // Reuses the current thumbnail view while the media type does not change
    private ThumbnailView setupThumbnailView(String mediaType) {
        // Example: type A followed by A again returns the existing child at index 0 and creates
        // nothing. A later type B builds a new widget from B's plugin, replaces the child and
        // records B. A null type leaves both the area and the recorded type unchanged.
        ViewGroup thumbnailLayout = (ViewGroup) view.findViewById(R.id.transferview_thumbnail);
        if (mediaType == null) {
            return null;
        } else if (mediaType.equals(currentMediaType)){
            return (ThumbnailView) thumbnailLayout.getChildAt(0);
        } else {
            ThumbnailView thumbnailView = MediaTypePluginManager.getMediaTypePlugin(mediaType)
                    .createThumbnailViewFactory(screen).createOperationsThumbnailView();
            // The cast assumes that the object returned by getThumbnailView() is an Android View.
            View thumbnailWidget = (View) thumbnailView.getThumbnailView();
            thumbnailLayout.removeAllViews();
            thumbnailLayout.addView(thumbnailWidget);
            currentMediaType = mediaType;
            currentThumbnailPath = null;
            return thumbnailView;
        }
    }

    private void setThumbnailPath(ThumbnailView thumbnailView, String thumbnailPath) {
        // A null path always clears the thumbnail and resets the recorded path. A non-null path equal to
        // the last one is skipped to avoid reloading it.
        if (thumbnailView == null) {
            return;
        } else if (thumbnailPath == null){
            thumbnailView.setThumbnailPath(null, null);
            currentThumbnailPath = null;
        } else  if (thumbnailPath.equals(currentThumbnailPath)) {
            return;
        } else {
            thumbnailView.setThumbnailPath(thumbnailPath, null);
            currentThumbnailPath = thumbnailPath;
        }
    }

    private void setThumbnailFileName(ThumbnailView thumbnailView, String fileName) {
        // Only file-type thumbnails receive the name, and only a non-empty one; other thumbnail
        // types ignore it.
        if (thumbnailView instanceof FileOperationThumbnailView && StringUtil.isNotNullNorEmpty(fileName)) {
            ((FileOperationThumbnailView) thumbnailView).setFileName(fileName);
        }
    }

    private void setThumbnailFileSize(ThumbnailView thumbnailView, Long fileSize) {
        // Only audio thumbnails receive the size, passed to setColorFromSize; a null size leaves
        // them untouched.
        if (thumbnailView instanceof AudioOperationThumbnailView && fileSize != null) {
            ((AudioOperationThumbnailView) thumbnailView).setColorFromSize(fileSize);
        }
    }
}
