package com.gallavio.client.ui;

import com.gallavio.client.controller.InfoBarController;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * Item screen that also listens for info bar events, so the transfer state and progress setters
 * come from that listener contract.
 */
public interface OpenItemScreen extends Screen, Widget, FaceDetectionView, InfoBarController.InfoBarControllerListener {

    /**
     * Codes 1 to 7 form one set of distinct int values, so a new code must not reuse any of them.
     */
    public static final int PLAY = 1;
    public static final int OPEN = 2;

    /**
     * Interface fields are implicitly public static final, so these are the same kind of constant
     * as PLAY and OPEN.
     */
    int DOWNLOAD = 3;
    int PAUSE = 4;
    int PREPARE = 5;
    int RESUME = 6;
    int STOP = 7;

    /**
     * Every value except DEFAULT_STATE has an info bar key in OpenItemStateHandler. A new value
     * without a key gets no info text.
     */
    public enum OpenItemState {
        UPLOADING, SAVING, NEED_WIFI_TO_UPLOAD, NEED_WIFI_TO_DOWNLOAD, NEED_NETWORK_TO_UPLOAD, NEED_NETWORK_TO_DOWNLOAD,
        NOT_ENOUGH_SPACE, NOT_ENOUGH_SPACE_SUBS_ENABLED, REMOTE_ITEM, DEFAULT_STATE
    }

    interface OnPlayListener {
        void onPlay();
    }

    /**
     * Shows (play, pause, stop) control for audio and video item.
     *
     * @param listener - onPlay callback
     * @param currentControl current state of play control
     */
    void showPlayControl(OnPlayListener listener, int currentControl);

    /**
     * Hides (play, pause, stop) control for non audio or video item.
     *
     * @param mimeType mime type of item
     */
    void hidePlayControl(String mimeType);

    void setDetails(String fileName, Long fileSize, Vector metadataLabels,
            Vector metadataValues, String imagePath, String detailsData[],
            boolean favoriteItem);

    void castItem(RefreshablePlugin refreshablePlugin, Tuple item);

    void close();

    void updateTrackProgress(int duration, int position);

    /**
     * Shows action bar on dialog
     */
    void showActionBar();

    /**
     * Hides action bar on dialog
     */
    void hideActionBar();

    /**
     * Set download icon visible or not
     *
     * @param visibility true to display download icon,
     *                    false otherwise.
     */
    void setDownloadIconVisibile(boolean visibility);

    /**
     * Enables or disables custom image zoom.
     *
     * @param zoomable true to allow zooming
     */
    void setImageZoomable(boolean zoomable);

    /**
     * Set the color.
     *
     * @param color the color to show as image
     */
    void setColorAsImage(int color);

    /**
     * These are declared in a superinterface, so their signatures must stay in step with it.
     */
    @Override
    void setOpenItemState(OpenItemState openItemState);

    @Override
    void setOpenItemProgress(Progress progress);

    @Override
    void setOpenItemProgressBarVisible(boolean visibility);

    void onFileDeleted();
}
