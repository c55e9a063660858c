package com.gallavio.client.mediatype;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.TupleUtils;

import java.io.File;
import java.util.List;

/**
 * What the engine needs to know about one media type (picture, video, audio, file): its names,
 * its file extensions, where its items are stored on the device, how its items are shown and how
 * their metadata is filled. Registered in the MediaTypePluginManager at start.
 */
public abstract class MediaTypePlugin implements MetadataItemInfoFactory {

    /**
     * Returned by getFileExtensions of a type that takes every extension. MediaTypePluginManager
     * compares by reference, and an empty list of supported extensions accepts every name.
     */
    public static final String[] ALL_EXTENSIONS = new String[0];

    /**
     * The media type of the chromecast photo (MediaMetadata.MEDIA_TYPE_PHOTO): photos are cast
     * from their preview.
     */
    private static final int CHROMECAST_MEDIA_TYPE_PHOTO = 4;

    /**
     * The chromecast media type of generic content (MediaMetadata.MEDIA_TYPE_GENERIC).
     */
    private static final int CHROMECAST_MEDIA_TYPE_GENERIC = 0;

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    public abstract String getMediaType();

    public abstract String getMediaTypeMultiple();

    public abstract String getTag();

    public abstract String[] getFileExtensions();

    public abstract File getLocalDefaultDirectory();

    public abstract Object createItemPreviewFragment(Tuple item);

    public abstract Object createCollectionItemPreviewFragment();

    public abstract ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createGridThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createListThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createLabelThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createCoverThumbnailViewFromScreen(Screen screen);

    public abstract ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen);

    /**
     * The platform URI of the media provider table of this type, null when there is none.
     */
    public abstract Object getMediaProviderUri();

    public abstract LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item,
            File file, boolean isToCreate, boolean isToUpdate, ThumbnailsFactory thumbnailsFactory);

    public abstract MediaTypeContentResolver createMediaTypeContentResolver(Controller controller,
            Object context);

    public abstract boolean getUseFullSizeItemInPreviewScreen();

    public abstract boolean isItemZoomableInPreviewScreen();

    public abstract boolean supportsThumbnailAndPreview();

    public abstract int getChromeCastMediaType();

    /**
     * The thumbnail views of this type, built for the given screen.
     */
    public ThumbnailViewFactory createThumbnailViewFactory(final Screen screen) {
        return new ThumbnailViewFactory() {
            @Override
            public ThumbnailView createGridThumbnailView() {
                return createGridThumbnailViewFromScreen(screen);
            }

            @Override
            public ThumbnailView createListThumbnailView() {
                return createListThumbnailViewFromScreen(screen);
            }

            @Override
            public ThumbnailView createMosaicThumbnailView() {
                return createMosaicThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createOperationsThumbnailView() {
                return createOperationsThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createLabelThumbnailView() {
                return createLabelThumbnailViewFromScreen(screen);
            }

            public ThumbnailView createCoverThumbnailView() {
                return createCoverThumbnailViewFromScreen(screen);
            }
        };
    }

    /**
     * Fills the common columns of an item from its server metadata. Types with columns of their
     * own override this.
     */
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new BaseTupleFiller(folders, mediaUtils);
    }

    /**
     * Null for types whose items are shown by their preview fragment alone
     * (createItemPreviewFragment); types with a player screen of their own override this.
     */
    public OpenItemScreenController createOpenItemScreenController() {
        return null;
    }

    /**
     * The URI of the media provider's thumbnails of this type, null when it keeps none.
     */
    public Object getThumbnailsProviderUri() {
        return null;
    }

    public String getThumbnailsProviderDataColumn() {
        return null;
    }

    public String getThumbnailsProviderItemIdColumn() {
        return null;
    }

    /**
     * Types that do not make thumbnails from their content answer false: no thumbnail made.
     */
    public boolean createThumbnail(MediaUtils mediaUtils, String canonicalPath, int width, int height,
            boolean crop, ThumbnailCreationInfo info) {
        return false;
    }

    /**
     * Pictures are cast from their preview; every other type needs its full content on the
     * receiver.
     */
    public boolean getCastFullBinary() {
        return getChromeCastMediaType() != CHROMECAST_MEDIA_TYPE_PHOTO;
    }

    /**
     * Whether an item of this type opened while casting goes to the receiver at once. Generic
     * content (files) is not cast.
     */
    public boolean autoCastOnOpen() {
        return getChromeCastMediaType() != CHROMECAST_MEDIA_TYPE_GENERIC;
    }

    /**
     * The action bar of the open item screen hides after a while only over the visual types,
     * those shown full screen from their thumbnail and preview; players keep their controls.
     */
    public boolean isActionBarHideable() {
        return supportsThumbnailAndPreview();
    }

    /**
     * Asked for a server item whose remote url is known: whether its metadata must still be read
     * again from the server. The common columns need nothing more.
     */
    public boolean requiresMetadataRefreshFromServer(Tuple item) {
        return false;
    }

    /**
     * The mime type of the first extension of this type, for items whose own mime type is not
     * known. A type taking every extension, or an extension the platform does not know, gives
     * application/octet-stream.
     */
    public String getDefaultMimeType() {
        String mimeType = null;
        String[] extensions = getFileExtensions();
        if (extensions != null && extensions.length > 0) {
            mimeType = PlatformFactory.createMimeTypeMap().getMimeTypeFromExtension(extensions[0]);
        }
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    /**
     * The details every media item has (name, size, dates...).
     */
    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String emptyField, Localization localization) {
        return TupleUtils.getBasicMetadataInfo(item, localization);
    }
}
