/*
 * Pages through a Collection's items, giving each item a preview fragment from the plugin for its
 * media type, built with the collection id and position. Fragments created by getItem are kept by
 * position until destroyItem drops them, so getFragment can return one without rebuilding it. For
 * media types that support previews, the fragment is given a representation that fetches the
 * item's big thumbnail, or the small one when no big one exists.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.util.BitmapUtils;

import java.util.HashMap;

public class CollectionViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Objects returned by instantiateItem, mapped to their positions; added there and removed in
     * destroyItem.
     */
    private final HashMap<Object, Integer> mObjectMap = new HashMap<>();

    /**
     * Fragments created by this adapter, by position.
     */
    private final SparseArray<Fragment> mPageReferences = new SparseArray<>();
    private final Collection mCollection;
    private final Long collectionId;

    private final Context mContext;

    public CollectionViewPagerAdapter(Context context, FragmentManager fm, Collection collection, Long collectionId) {
        super(fm);

        mCollection = collection;
        this.collectionId = collectionId;
        mContext = context;
    }

    @Override
    public int getCount() {
        // The page count is read from the collection on each call.
        return mCollection.getItemsCount();
    }

    @Override
    public Fragment getItem(int position) {
        CollectionItemPreviewFragment fragment = createItem(position);
        mPageReferences.put(position, fragment);
        return fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mObjectMap.remove(object);
        // The position is dropped before the base call, so getFragment builds a new fragment for
        // it later.
        mPageReferences.remove(position);

        try {
            // An IllegalStateException from the base class is ignored, so the page is still
            // forgotten by both maps.
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        mObjectMap.put(obj, position);
        return obj;
    }

    public CollectionItemPreviewFragment createItem(int position) {
        ViewTypes.ViewType item = mCollection.getItemViewType(position);
        String mediaType = ViewTypes.getMediaType(item.ordinal());
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);

        // The plugin's fragment must be a CollectionItemPreviewFragment or this cast throws.
        CollectionItemPreviewFragment fragment = (CollectionItemPreviewFragment) mediaTypePlugin.createCollectionItemPreviewFragment();

        fragment = fragment.withCollectionId(collectionId)
                .withPosition(position);

        if (mediaTypePlugin.supportsThumbnailAndPreview()) {
            bindPreviewDownloader(fragment, position);
        }
        return fragment;
    }

    protected void bindPreviewDownloader(CollectionItemPreviewFragment fragment, int position) {
        // Prefers the big thumbnail URL; the small one is used only when the big one is null.
        String neaterVersionUrl = mCollection.getBigThumbnailUrl(position);
        if (neaterVersionUrl == null) {
            neaterVersionUrl = mCollection.getSmallThumbnailUrl(position);
        }
        final String url = neaterVersionUrl;
        // The bitmap is fetched only when the representation's remote version is asked for, not
        // here.
        OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = () -> BitmapUtils.getBitmap(url);

        fragment.setResource(new OpenItemRepresentation((String) null)
                .withRemoteNeaterVersion(remoteNeaterVersion));
    }

    /**
     * Get the fragment at the specified position.
     */
    public Fragment getFragment(int position) {
        Fragment fragment = mPageReferences.get(position);
        // On a miss a new fragment is built and cached by getItem.
        return fragment != null ? fragment : getItem(position);
    }

}
