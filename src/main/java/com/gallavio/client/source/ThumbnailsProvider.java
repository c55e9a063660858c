package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Gives the local thumbnail and preview files of an item. Files missing on the device are
 * downloaded from the item's remote URLs into the paths of the thumbnails name provider, and the
 * metadata table is updated with them. Items with no remote URL known are read again from the
 * server through the remote items retriever.
 */
public class ThumbnailsProvider {

    private static final String TAG_LOG = ThumbnailsProvider.class.getSimpleName();

    /**
     * The local files of an item; each path is null when the file is not on the device.
     */
    public static class ThumbnailInfo {
        public final String thumbnailPath;
        public final String previewPath;

        public ThumbnailInfo(String thumbnailPath, String previewPath) {
            this.thumbnailPath = thumbnailPath;
            this.previewPath = previewPath;
        }
    }

    private final SapiRemoteItemsRetriever remoteItemsRetriever;
    private final ThumbnailsNameProvider thumbnailsNameProvider;
    protected final Controller controller;

    public ThumbnailsProvider(SapiRemoteItemsRetriever remoteItemsRetriever,
                              ThumbnailsNameProvider thumbnailsNameProvider, Controller controller) {
        this.remoteItemsRetriever = remoteItemsRetriever;
        this.thumbnailsNameProvider = thumbnailsNameProvider;
        this.controller = controller;
    }

    public ThumbnailsProvider(RefreshablePlugin refreshablePlugin, Controller controller) {
        this(refreshablePlugin.getSapiRemoteItemsRetriever(), refreshablePlugin.getThumbnailsNameProvider(),
                controller);
    }

    /**
     * The thumbnail and preview files the item has on the device, without any download.
     */
    public static ThumbnailInfo getLocalThumbnails(Tuple item) {
        return new ThumbnailInfo(getLocalFile(item, "thumbnail_path"), getLocalFile(item, "preview_path"));
    }

    private static String getLocalFile(Tuple item, String column) {
        if (item == null || !item.containsColumn(column)) {
            return null;
        }
        String path = MediaMetadataUtils.getItemStringValue(column, item);
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        if (StringUtil.isNullOrEmpty(path) || MediaMetadataUtils.isRemoteURI(path) || !new File(path).exists()) {
            return null;
        }
        return path;
    }

    public Observable<ThumbnailInfo> getThumbnailsAsync(Tuple item, RefreshablePlugin refreshablePlugin, Size size) {
        return getThumbnailsAsync(item, refreshablePlugin, true, size);
    }

    /**
     * Emits the local files of the item, then, for digital life items missing the thumbnail (or
     * the preview when size is bigger than a thumbnail), the files once downloaded. The download
     * runs on the io scheduler and is delivered on the main thread.
     *
     * @param item a row of the plugin's metadata table (only its key is needed)
     * @param digitalLife false to look at the device only
     */
    public Observable<ThumbnailInfo> getThumbnailsAsync(final Tuple item, RefreshablePlugin refreshablePlugin,
                                                        boolean digitalLife, Size size) {
        final Table table = refreshablePlugin.getMetadataTable();
        Tuple fullItem = item.containsColumn("thumbnail_path") ? item
                : MediaMetadataUtils.retrieveItemTuple(item.getKey(), table);
        final Tuple current = fullItem != null ? fullItem : item;
        final ThumbnailInfo local = getLocalThumbnails(current);
        final boolean previewNeeded = isPreviewNeeded(size);
        if (!digitalLife || (local.thumbnailPath != null && (local.previewPath != null || !previewNeeded))) {
            return Observable.just(local);
        }
        Observable<ThumbnailInfo> remote = Observable.fromCallable(() -> new ThumbnailInfo(
                    local.thumbnailPath != null ? local.thumbnailPath : getRemoteThumbnail(current, table),
                    local.previewPath != null || !previewNeeded ? local.previewPath : getRemotePreview(current, table)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (local.thumbnailPath != null || local.previewPath != null) {
            return remote.startWith(local);
        }
        return remote;
    }

    /**
     * True when the size asked for is bigger than the thumbnails the server gives.
     */
    private boolean isPreviewNeeded(Size size) {
        Dimension thumb = controller.getMediaUtils().getPreferredThumbnailDimension();
        return size != null && thumb != null && (size.getWidth() > thumb.getW() || size.getHeight() > thumb.getH());
    }

    /**
     * The local thumbnail file of the item, downloaded if needed; null when it cannot be had.
     */
    public String getRemoteThumbnail(Tuple item, Table table) {
        String local = getLocalFile(item, "thumbnail_path");
        if (local != null) {
            return local;
        }
        String url = getRemoteUrls(item, table)[0];
        return download(url, thumbnailsNameProvider.getThumbnailPathForItem(item), "thumbnail_path", item, table);
    }

    /**
     * The local preview file of the item, downloaded if needed; null when it cannot be had.
     */
    public String getRemotePreview(Tuple item, Table table) {
        String local = getLocalFile(item, "preview_path");
        if (local != null) {
            return local;
        }
        String url = getRemotePreviewUrl(item, table);
        return download(url, thumbnailsNameProvider.getPreviewPathForItem(item), "preview_path", item, table);
    }

    /**
     * The server URL of the item's preview, read again from the server when the table has none.
     */
    public String getRemotePreviewUrl(Tuple item, Table table) {
        return getRemoteUrls(item, table)[1];
    }

    /**
     * The thumbnail and preview URLs of the item. The ones missing are asked to the server and
     * stored in the table.
     */
    private String[] getRemoteUrls(Tuple item, Table table) {
        String[] urls = new String[] {
                getRemoteUrl(item, "thumbnail_remote_url", "thumbnail_path"),
                getRemoteUrl(item, "preview_remote_url", "preview_path")
        };
        String guid = MediaMetadataUtils.getItemGuid(item);
        if ((urls[0] == null || urls[1] == null) && remoteItemsRetriever != null && StringUtil.isNotNullNorEmpty(guid)) {
            try {
                JSONArray fields = new JSONArray();
                fields.put("thumbnails");
                SapiRemoteItemsRetriever.RemoteItemInfo info = remoteItemsRetriever.getItem(guid, fields);
                if (info != null && info.singleItem != null && info.singleItem.item != null) {
                    MediaJSONObject json = new MediaJSONObject(info.singleItem.item, info.singleItem.serverUrl);
                    String[] remote = ThumbnailsUtil.extractThumbnailsUrls(json,
                            controller.getMediaUtils().getPreferredThumbnailDimension(),
                            controller.getMediaUtils().getPreferredPreviewDimension());
                    if (urls[0] == null && StringUtil.isNotNullNorEmpty(remote[0])) {
                        urls[0] = remote[0];
                        MediaMetadataUtils.updateItemValue(item, "thumbnail_remote_url", urls[0], table);
                    }
                    if (urls[1] == null && StringUtil.isNotNullNorEmpty(remote[1])) {
                        urls[1] = remote[1];
                        MediaMetadataUtils.updateItemValue(item, "preview_remote_url", urls[1], table);
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot read the thumbnails of item " + guid, e);
            }
        }
        return urls;
    }

    /**
     * The remote URL column, else the path column when it holds a server URL (remote only items).
     */
    private String getRemoteUrl(Tuple item, String urlColumn, String pathColumn) {
        String url = item.containsColumn(urlColumn) ? MediaMetadataUtils.getItemStringValue(urlColumn, item) : null;
        if (MediaMetadataUtils.isRemoteURI(url)) {
            return url;
        }
        String path = item.containsColumn(pathColumn) ? MediaMetadataUtils.getItemStringValue(pathColumn, item) : null;
        return MediaMetadataUtils.isRemoteURI(path) ? path : null;
    }

    /**
     * Downloads url into path and stores path in the column; null when there is nothing to
     * download or it fails.
     */
    private String download(String url, String path, String column, Tuple item, Table table) {
        if (StringUtil.isNullOrEmpty(url) || StringUtil.isNullOrEmpty(path)) {
            return null;
        }
        try {
            new HttpDownloader().download(url, path);
            MediaMetadataUtils.updateItemValue(item, column, path, table);
            return path;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot download " + column + " of item " + item.getKey(), e);
            return null;
        }
    }
}
