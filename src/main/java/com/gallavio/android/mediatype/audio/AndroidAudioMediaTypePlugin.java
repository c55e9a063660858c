/*
 * Plugs audio handling into the Android client. It picks the public Music folder as the default
 * local directory, builds the preview fragments and thumbnail views that show audio items, and
 * exposes the platform's external audio content URI and a content resolver. It also reads track
 * tags from a file into an item row. Every thumbnail factory casts the given Screen to Activity,
 * so callers must pass an Activity-backed screen. fillItemWithMetadata reads the row's path and
 * name, reads tags from the file at that path, and writes back only the values that are present.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.audio.AudioMediaTypePlugin;
import com.gallavio.client.source.EmptyCallback;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * Android specific audio media type plugin.
 */
public class AndroidAudioMediaTypePlugin extends AudioMediaTypePlugin {

    @Override
    public File getLocalDefaultDirectory() {
        // Resolves to the Music directory under the primary external storage root, for example
        // "<external root>/Music".
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    @Override
    public Object createItemPreviewFragment(Tuple tuple) {
        // The tuple is not consulted: every audio item gets a fresh SourceHolderFragment.
        return new SourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        // Mosaic and grid layouts share the square audio view; a Screen that is not an Activity
        // fails here with ClassCastException.
        return new AudioSquareThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        return new AudioOperationThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new AudioSquareThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new AudioRowThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        return new AudioLabelThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        // Family view is the same square view, but with selection and status marks turned off.
        return new AudioSquareThumbnailView((Activity) screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        // Audio has no cover view, so callers receive null and must handle it.
        return null;
    }

    @Override
    public Object getMediaProviderUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object resolver) {
        // The opaque resolver argument must be an Android Context, or the cast throws.
        return new AudioMediaTypeContentResolver(controller, (Context) resolver);
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean skipThumbnail, boolean triggerCommit, ThumbnailsFactory layersFactory) {
        // Strip the file:// prefix from the url
        String url = item.getStringField(item.getColIndexOrThrow("item_path"));
        // The item name is read up front so the title can later fall back to it.
        String itemName = item.getStringField(item.getColIndexOrThrow("name"));

        url = (url.startsWith("file://"))? url.substring("file://".length()):url;

        // Tag reading can return null, for example for an unreadable file; every field then stays
        // null below.
        MediaUtils.MusicContentMetadata metadata = PlatformFactory.createMediaUtils().getMusicMetadata(url);

        String title = null;
        String album = null;
        String author = null;
        String duration = null;
        String trackNumber = null;
        String genre = null;

        if (metadata != null) {
            title = metadata.title;
            album = metadata.album;
            author = metadata.artist;
            duration = metadata.duration;
            trackNumber = metadata.trackNumber;
            genre = metadata.genre;
        }

        // If the title is null fall back to use the file name
        title = (StringUtil.isNullOrEmpty(title)) ? stripExtension(itemName) : title;

        // The title is written unless both the tag and the item name are empty. For example, an
        // untagged "song.mp3" gets the title "song"; other tags are written only when non-empty,
        // so existing row values survive missing tags.
        addFieldIfNotEmpty(item, "trackTitle", title);
        addFieldIfNotEmpty(item, "trackAlbum", album);
        addFieldIfNotEmpty(item, "trackArtist", author);
        addFieldIfNotEmpty(item, "trackNumber", trackNumber);
        addFieldIfNotEmpty(item, "trackGenre", genre);

        // Duration is parsed as a whole number, so "215000" is stored as 215000L. A value that
        // does not parse, such as "3:25", is stored as 0 rather than failing the fill.
        if (StringUtil.isNotNullNorEmpty(duration)) {
            long durationValue = 0;
            try{
                durationValue = Long.parseLong(duration);
            } catch (Exception e) {
                // keep the duration to zero
                durationValue = 0;
            }
            item.setField(item.getColIndexOrThrow("trackDuration"),
                    durationValue);
        }
        // Metadata has already been set on the tuple synchronously, so a new EmptyCallback is
        // returned.
        return new EmptyCallback();
    }

    /**
     * A null or empty value leaves the column as it was instead of clearing it.
     */
    private void addFieldIfNotEmpty(Tuple item, String column, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            item.setField(item.getColIndexOrThrow(column), value);
        }
    }

    /**
     * Cuts at the last dot: "a.b.mp3" becomes "a.b", and "track" with no dot is returned whole. A
     * null or empty name returns null.
     */
    private String stripExtension(String fileName) {
        if (StringUtil.isNullOrEmpty(fileName)) {
            return null;
        }
        int parenthesisIndex = fileName.lastIndexOf(".");
        if(parenthesisIndex == -1) {
            return fileName;
        }
        return fileName.substring(0, parenthesisIndex);
    }

    @Override
    public int getChromeCastMediaType() {
        return 3;
    }

}
