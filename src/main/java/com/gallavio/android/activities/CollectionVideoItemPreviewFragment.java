/*
 * Adds a play button over a collection item's image page that opens the video in an external app.
 * Pressing it loads the item's metadata with the inherited MetadataItemBindAsyncTask and then
 * passes playback through the bandwidth saver controller. The transcoded URL is chosen when
 * TranscodedVersion reports it available, and the original remote URL otherwise. The chosen URL
 * goes into an ACTION_VIEW intent, and if starting it fails, a localized toast appears.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.VideoMetadataItem;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

/**
 * Fragment for video preview, with a play button that opens the video
 * in an external player.
 * 
 * This fragment extends {@link CollectionItemPreviewFragment}.
 */

public class CollectionVideoItemPreviewFragment extends CollectionItemPreviewFragment {

    private ImageView buttonPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // The parent inflates the layout and the info panel first; the video stub is then inflated
        // from the same view tree.
        View v = super.onCreateView(inflater, parent, savedInstanceState);
        ViewStub stub = (ViewStub) v.findViewById(R.id.stub_videoicon);
        View videoOverlay = stub.inflate();
        videoOverlay.setVisibility(View.VISIBLE);

        buttonPlay = (ImageView) videoOverlay.findViewById(R.id.openitem_btnplay);
        if (buttonPlay != null) {
            buttonPlay.setVisibility(View.VISIBLE);
            buttonPlay.setOnClickListener(p1 -> play());
        }

        return v;
    }

    /**
     * Kept so that a repeated press cancels the earlier load and onDestroy can cancel a pending
     * one.
     */
    private MetadataItemBindAsyncTask videoPlayAsyncTask;
    /**
     * Retrieves the metadata of this item and plays it.
     */
    private void play() {
        if(videoPlayAsyncTask != null) {
            videoPlayAsyncTask.cancel(true);
        }
        // determine media details in the background
        videoPlayAsyncTask = new MetadataItemBindAsyncTask((item) -> play(item), getItemLoadingProgressBar());
        videoPlayAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(videoPlayAsyncTask != null) {
            videoPlayAsyncTask.cancel(true);
        }
    }

    @UiThread
    private void play(final MetadataItem metadataItem) {
        // Playback waits on the bandwidth saver controller; the continue task's
        // transfersItemsBiggerThan returns true for any limit, so the video is reported as a
        // transfer that may exceed it.
        Controller.getInstance()
                .getBandwidthSaverController()
                .performTaskUnderBandwidthSaverControl((Screen) getContainerUiScreen(),
                        new BandwidthSaverController.ContinueTask() {
                            @Override
                            public void run(boolean evenOnOverQuota) {
                                playAfterBandwidthSaverChech(metadataItem);
                            }

                            @Override
                            public boolean transfersItemsBiggerThan(long limit) {
                                // signal that the transfer might go over the quota
                                return true;
                            }
                        }, true, false, false);
    }

    private void playAfterBandwidthSaverChech(MetadataItem metadataItem) {
        // Only a VideoMetadataItem can be played; any other item is ignored without a message.
        if(!(metadataItem instanceof VideoMetadataItem)) {
            return;
        }
        VideoMetadataItem videoMetadataItem = (VideoMetadataItem)metadataItem;
        String originalUrl = videoMetadataItem.getRemoteUrl();
        String playbackUrl = videoMetadataItem.getPlaybackUrl();
        String playbackMimeType = videoMetadataItem.getPlaybackMimeType();
        String transcodePlaybackStatus = videoMetadataItem.getTranscodingStatus();

        // Check if we have a playback url
        TranscodedVersion transcodedVersion = new TranscodedVersion(playbackUrl, playbackMimeType, transcodePlaybackStatus);
        if(transcodedVersion.isAvailable()) {
            // play back the transcoded version
            play(playbackUrl, playbackMimeType);
        } else {
            // play back the original version
            play(originalUrl, inferMimeType(videoMetadataItem));
        }
    }

    private void play(String url, String mimeType) {
        Uri remoteFileUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is set with the data only when one is known. Any Throwable from
        // startActivity, such as ActivityNotFoundException when no app handles the intent, ends in
        // the unplayable toast.
        if(StringUtil.isNotNullNorEmpty(mimeType)) {
            intent.setDataAndType(remoteFileUri, mimeType);
        } else {
            intent.setData(remoteFileUri);
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(intent);
        } catch (Throwable t) {
            showUnplayableMessage();
        }
    }

    /**
     * Derives the type from the extension of the remote URL through the platform map; when the map
     * has no type for it, video/mp4 is used.
     */
    private String inferMimeType(VideoMetadataItem metadataItem) {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        String extension = mimeTypeMap.getFileExtensionFromUrl(metadataItem.getRemoteUrl());
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        if(mimeType == null) {
            // as a last resort guessing we assume it is mp4
            mimeType = "video/mp4";
        }
        return mimeType;
    }

    private void showUnplayableMessage() {
        ToastUtils.showToastMessageForLocalizationKey("collection_video_play_error");
    }

    /**
     * Video previews stay non-zoomable, like the base fragment.
     */
    @Override
    public boolean getIsZoomable() {
        return false; 
    }
}
