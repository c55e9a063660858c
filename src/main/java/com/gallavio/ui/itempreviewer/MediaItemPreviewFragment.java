/*
 * Shows a zoomable big thumbnail of one media item, plus a play button for videos that hands the
 * video URL to another app. onCreate gets the services and reads the item from the activity's
 * Config extra. onViewCreated connects the image's single tap to the activity, shows a spinner and
 * starts loadPreview. loadPreview downloads the thumbnail, substitutes a placeholder when nothing
 * comes back, and shows the result on the main thread. Tapping play runs the bandwidth saver check
 * first, then picks the transcoded or the original URL and starts an ACTION_VIEW intent; failures
 * along that path end in a toast.
 */
package com.gallavio.ui.itempreviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.ui.Screen;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.sapi.models.media.Video;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.io.Serializable;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class MediaItemPreviewFragment extends BasicFragment {

    private static final String TAG_LOG = "MediaItemPreviewFragment";
    private GallavioSubsamplingScaleImageView zoomableImageView;
    private ProgressBar progressBar;
    /**
     * Set in onCreate and never null afterwards, because onCreate throws instead.
     */
    private Item currentItem;
    private IImageUrlProvider imageUrlProvider;
    private ImageLoader imageLoader;
    private BandwidthSaverController bandwidthSaverController;

    public static MediaItemPreviewFragment newInstance() {
        return new MediaItemPreviewFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, because loadPreview uses the URL provider and image
        // loader.
        injectDependencies();

        Serializable extra = getActivity().getIntent().getSerializableExtra(MediaItemPreviewActivity.REQUEST_CONFIG);
        // A missing extra stops the fragment with a NullPointerException. An extra of another type
        // fails at the cast below with ClassCastException.
        if (extra == null) {
            throw new NullPointerException("Config extra cannot be null");
        }
        MediaItemPreviewActivity.Config config = (MediaItemPreviewActivity.Config) extra;
        this.currentItem = config.getItem();
        if (currentItem == null) {
            throw new NullPointerException("Item from config extra cannot be null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_media_item_preview,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        zoomableImageView = view.findViewById(R.id.item_image);
        // If the host activity does not implement the listener, the failure is only logged. The
        // image still zooms, but taps no longer toggle the bars.
        GallavioSubsamplingScaleImageView.OnSingleTapListener singleTapListener = null;
        try {
            singleTapListener = (GallavioSubsamplingScaleImageView.OnSingleTapListener) getActivity();
        } catch (ClassCastException e) {
            Log.error(TAG_LOG, () -> "unable to cast activity to singletaplistener");
        }
        if (singleTapListener != null) {
            zoomableImageView.setSingleTapListener(singleTapListener);
        }
        zoomableImageView.setZoomable(true);

        progressBar = view.findViewById(R.id.openitem_progress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // A ViewStub can be inflated only once, and each onViewCreated gets a fresh stub from the
        // newly inflated layout.
        ViewStub videoIconStub = view.findViewById(R.id.stub_videoicon);
        View videoIconView = videoIconStub.inflate();
        videoIconView.setVisibility(View.VISIBLE);
        ImageView playButton = videoIconView.findViewById(R.id.openitem_btnplay);
        if (playButton != null) {
            // The mediatype is compared exactly to "video". For other items the button keeps the
            // visibility set in the layout and has no click handler.
            if (currentItem.getMediatype().equals("video")) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(v -> play());
            }
        }

        loadPreview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener so the discarded view no longer refers to the activity.
        if (zoomableImageView != null) {
            zoomableImageView.setSingleTapListener(null);
        }
    }

    private void loadPreview() {
        // An empty network result is replaced by the placeholder drawable. An error skips that
        // fallback and only hides the spinner, leaving the image empty. The placeholder is decoded
        // at once while this chain is built, whether or not it is used.
        cd().add(
                getBitmapPreview()
                        .switchIfEmpty(
                                Maybe.just(
                                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_placeholder)
                                )
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                bitmap -> {
                                    // Runs on the main thread because of observeOn, so the views
                                    // can be updated here.
                                    progressBar.setVisibility(View.GONE);
                                    progressBar.setIndeterminate(false);
                                    zoomableImageView.setImage(ImageSource.bitmap(bitmap));
                                },
                                e -> {
                                    progressBar.setVisibility(View.GONE);
                                    progressBar.setIndeterminate(false);
                                    Log.error(TAG_LOG, () -> "Error loading the preview of the item " + currentItem.getGuid());
                                }
                        )
        );
    }

    private Maybe<Bitmap> getBitmapPreview() {
        // The big-thumbnail URL is built from the item's GUID turned into a string.
        String bigthumbnailUrl = imageUrlProvider.getUrlForBigThumbnail(String.valueOf(currentItem.getGuid()));
        return imageLoader.loadBitmapFromNetwork(bigthumbnailUrl, ImageLoaderOptions.noOptions());
    }

    private void play() {
        try {
            Controller controller = Controller.getInstance();
            BandwidthSaverController bsController = controller.getBandwidthSaverController();
            // Callbacks for the bandwidth saver: run continues to playback with this fragment's
            // item. The size test compares the item with the limit it is given; for example, a
            // size of 5,000,000 against a limit of 1,000,000 gives true.
            BandwidthSaverController.ContinueTask ct = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean result) {
                    MediaItemPreviewFragment.this.playAfterBandwidthSaverChech(currentItem);
                }

                @Override
                public boolean transfersItemsBiggerThan(long size) {
                    return (currentItem.getSize() > size);
                }
            };
            
            // The cast throws when the container screen is not a Screen; that exception, like any
            // other thrown here, is logged and shown as the play error toast.
            bsController.performTaskUnderBandwidthSaverControl (
                    (Screen)getContainerUiScreen(),
                    ct,
                    true, false, false);
        } catch (Exception e) {
            Log.error(TAG_LOG, () ->"Error playing the video", e);
            showPlayVideoErrorMessage();
        }
    }

    private void injectDependencies() {
        imageUrlProvider = CompositionRoot.getImageUrlProvider();
        imageLoader = CompositionRoot.getImageLoader(getActivity().getApplicationContext());
        bandwidthSaverController = Controller.getInstance().getBandwidthSaverController();
    }

    /**
     * Method called by BandwidthSaverController (callback) when checking the bandwidth saver mode
     * is completed for this object. If the data can be transferred, the activity is launched
     */
    private void playAfterBandwidthSaverChech(final Item item) {
        try {
            // Only Video instances are played. Any other item does nothing, even if its mediatype
            // is "video".
            if (item instanceof Video) {
                Video video = (Video) item;
                String urlToPlay;
                String mimeType;
                String originalVideoUrl = video.getUrl();
                String transcodedVideoUrl = video.getPlaybackurl();
                String transcodedVideoMime = video.getPlaybackMimeType();
                String transcodedVideoStatus = video.getTranscodingstatus();
                // TranscodedVersion decides from the playback URL, MIME type and transcoding
                // status whether the transcoded file can be used.
                TranscodedVersion transcodedVersion = new TranscodedVersion(transcodedVideoUrl, transcodedVideoMime, transcodedVideoStatus);

                // Example: when the transcoded version is available, its playback URL is paired
                // with its own MIME type; otherwise the original URL is used with a MIME type
                // guessed from its extension.
                if (transcodedVersion.isAvailable()) {
                    urlToPlay = transcodedVideoUrl;
                    mimeType = transcodedVideoMime;
                } else {
                    urlToPlay = originalVideoUrl;
                    mimeType = inferMimeType(video);
                }
                play(urlToPlay, mimeType);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error playing the video", e);
            showPlayVideoErrorMessage();
        }
    }

    private void play(String url, String mimeType) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With a null or empty MIME type only the URI is set, so apps are matched by the URI
        // alone.
        if (StringUtil.isNotNullNorEmpty(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }

        // setFlags replaces all existing flags; it lets the receiving app read the URI it is
        // given.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // When no app can handle the intent, or anything else is thrown, the unplayable toast
            // is shown instead.
            getContext().startActivity(intent);
        } catch (Throwable t) {
            showUnplayableMessage();
        }
    }

    private String inferMimeType(Video video) {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        // The extension comes from the original URL, which is also the URL played in this case.
        String extension = mimeTypeMap.getFileExtensionFromUrl(video.getUrl());
        String fromExtension = mimeTypeMap.getMimeTypeFromExtension(extension);
        // Whenever the map returns null, for example for an unknown extension, the type falls back
        // to "video/mp4".
        return (fromExtension != null) ? fromExtension : "video/mp4";
    }

    private void showUnplayableMessage() {
        // Shown when the playback intent could not be started.
        ToastUtils.showToastMessageForLocalizationKey("collection_video_play_error");
    }

    private void showPlayVideoErrorMessage() {
        // Shown when playback fails before the intent is sent, for example during the bandwidth
        // check or while choosing the URL.
        ToastUtils.showToastMessageForLocalizationKey("video_play_error_message");
    }
}
