/*
 * Turns item ids into shareable content URIs with media types, reusing a file already on disk or
 * else downloading one. Subclasses choose which local path to look for and which downloader
 * fetches the file, so the same flow serves different resolutions. Work is done item by item on
 * the io scheduler once the returned Single is subscribed.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.common.ShareUriProvider;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseLocalItemsProvider implements ILocalItemsProvider {

    public BaseLocalItemsProvider(
            List<Long> itemsIds,
            RefreshablePlugin refreshablePlugin,
            Context context,
            MediaUtils mediaUtils) {
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        this.context = context;
        this.mediaUtils = mediaUtils;
    }

    @Override
    public Single<List<ShareItemInfo>> get() {
        // The list is emitted first and map runs after observeOn, so the downloads happen on an io
        // thread instead of the subscriber's thread.
        return Single
                .just(this.itemsIds)
                .observeOn(Schedulers.io())
                .map(this::download);
    }

    /**
     * Keeps the input order; the first item that fails throws and ends the whole Single with that
     * error, so no partial list is emitted. An empty id list yields an empty list.
     */
    private List<ShareItemInfo> download(List<Long> itemsIds) throws LocalContentNotReadyException {
        List<ShareItemInfo> itemsInfo = new ArrayList<>();
        for (Long itemId : itemsIds) {
            itemsInfo.add(download(itemId));
        }
        return itemsInfo;
    }

    private ShareItemInfo download(Long itemId) throws LocalContentNotReadyException {
        Tuple columns = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
        String mediaType = MediaMetadataUtils.getMediaMetadataType(columns);
        String localItemPath = getLocalPath(columns);
        // A path counts only if it is non-empty and the file exists; a stale path from the
        // metadata falls through to a download.
        if (StringUtil.isNotNullNorEmpty(localItemPath) && new File(localItemPath).exists()) {
            return new ShareItemInfo(getUriFor(localItemPath), mediaType);
        } else {
            ItemDownloader downloader = getDownloaderFor(columns);
            String downloadedItemPath = downloader.download();
            if (StringUtil.isNotNullNorEmpty(downloadedItemPath) && new File(downloadedItemPath).exists()) {
                return new ShareItemInfo(
                        getUriFor(downloadedItemPath),
                        mediaType);
            } else {
                // Raised when the downloader returned no usable file, turning this item's failure
                // into the Single's error.
                throw new LocalContentNotReadyException();
            }
        }
    }

    protected abstract String getLocalPath(Tuple columns);

    protected abstract ItemDownloader getDownloaderFor(Tuple columns);

    protected Uri getUriFor(String path) {
        return new ShareUriProvider(mediaUtils)
                .retrieveShareUriForFile(new File(path));
    }

    protected GallavioMediaSyncSource source() {
        return (GallavioMediaSyncSource) refreshablePlugin.getSyncSource();
    }

    /**
     * Resolves the default directory of the item's media type plugin and creates it if absent, so
     * downloaders have somewhere to write.
     */
    protected File getTargetDirectory(Tuple columns) {
        return ensureDirectory(
                MediaTypePluginManager.getMediaTypePlugin(
                        MediaMetadataUtils.getMediaMetadataType(columns)
                ).getLocalDefaultDirectory()
        );
    }

    private File ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    protected final List<Long> itemsIds;
    protected final RefreshablePlugin refreshablePlugin;
    protected final Context context;
    protected final MediaUtils mediaUtils;
}
