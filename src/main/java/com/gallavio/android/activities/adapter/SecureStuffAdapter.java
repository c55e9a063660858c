/*
 * Supplies a one-card RecyclerView adapter whose card shows a grid of up to six recent image
 * thumbnails and opens the selective upload screen when tapped. The constructor builds a cached
 * Observable that, on an IO thread, asks each thumbnail retriever in turn for the number of paths
 * still needed: first the gallery plugin's excluded metadata table, then the MediaStore thumbnail
 * tables. Each bind collects that stream into a list on the main thread and gives it to a
 * BaseAdapter, which loads each path into a square image view with Picasso. The view type map has
 * one entry, tying the string key to view type 941, which is the type of the only item.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gallavio.android.activities.view.SquaredImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureStuffAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<SecureStuffAdapter.SecureStuffViewHolder>{

    private static final String TAG_LOG = SecureStuffAdapter.class.getSimpleName();
    private static final String SECURE_STUFF_TYPE_STRING = "secureStuff_viewType";
    public static final int SECURE_STUFF_VIEW_TYPE = 941;
    /**
     * Cap on the total number of thumbnail paths gathered across all retrievers, and so on the
     * number of grid cells.
     */
    public static final int THUMBNAIL_RETRIEVAL_LIMIT = 6;
    private static final Map<String, Integer> VIEW_TYPE_MAP = createViewTypeMap();

    /**
     * Cached stream of thumbnail paths: cache() makes the retrieval run on the first subscription,
     * and later binds replay the same paths without querying again.
     */
    private Observable<String> uriProvider;
    /**
     * Consulted in list order, so earlier retrievers get first claim on the limit.
     */
    private List<ThumbnailRetriever> thumbnailRetrievers;

    private static Map<String, Integer> createViewTypeMap() {
        Map<String, Integer> viewTypeMap = new HashMap<>();
        viewTypeMap.put(SECURE_STUFF_TYPE_STRING, SECURE_STUFF_VIEW_TYPE);
        return viewTypeMap;
    }

    /**
     * The call order is harmless because fromCallable defers retrieveFromAllProviders until the
     * first subscription, and the retriever list exists by then.
     */
    public SecureStuffAdapter(Context context) {
        initUriProvider();
        initThumbnailsRetrievers(context);
    }

    private void initUriProvider() {
        // fromCallable yields one List, flatMap splits it into single path emissions, and
        // subscribeOn keeps the content provider and table queries off the main thread.
        uriProvider = Observable.fromCallable(this::retrieveFromAllProviders)
                .flatMap(Observable::fromIterable)
                .subscribeOn(Schedulers.io())
                .cache();
    }

    private void initThumbnailsRetrievers(Context context) {
        thumbnailRetrievers = new ArrayList<>();
        // Excluded-metadata paths come first; the MediaStore retriever only fills the part of the
        // limit that remains.
        thumbnailRetrievers.add(new ExcludedMetadataRetriever());
        thumbnailRetrievers.add(new ContentProviderRetriever(context));
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public SecureStuffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_secure_stuff_card, parent, false);
        View overlay = view.findViewById(R.id.secure_stuff_cardview);
        GridView gridView = (GridView) view.findViewById(R.id.secure_stuff_gridview);
        return new SecureStuffViewHolder(view, overlay, gridView);
    }

    /**
     * Asks each retriever only for the shortfall. Example: the limit is 6 and the first retriever
     * returns 4 paths, so the second is asked for 2; if the first returns 6, the loop breaks
     * before the second is called.
     */
    private List<String> retrieveFromAllProviders() {
        List<String> totalThumbs = new ArrayList<>();
        for (ThumbnailRetriever retriever : thumbnailRetrievers) {
            if (totalThumbs.size()>=THUMBNAIL_RETRIEVAL_LIMIT) {
                break;
            }
            totalThumbs.addAll(retriever.retrieveThumbs(THUMBNAIL_RETRIEVAL_LIMIT - totalThumbs.size()));
        }
        return totalThumbs;
    }

    @Override
    public void onBindViewHolder(SecureStuffViewHolder holder, int position) {
        Context context = holder.overlay.getContext();
        holder.overlay.setOnClickListener(view -> {
            handleCardviewClick();
        });
        // toList gathers all cached paths into one list; observeOn makes setAdapter run on the
        // main thread, since emissions come from the IO scheduler.
        uriProvider.toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uris -> {
                    SecureStuffCardAdapter cardAdapter = new SecureStuffCardAdapter(context, uris);
                    holder.gridView.setAdapter(cardAdapter);
                });
    }

    private void handleCardviewClick() {
        // Looks up the gallery source plugin and opens the selective upload screen for it.
        SourcePlugin sourcePlugin = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, sourcePlugin);
    }

    @Override
    public final int getItemViewType(int position) {
        return SECURE_STUFF_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // Exactly one card, however many thumbnails are found, including none.
        return 1;
    }

    public static class SecureStuffViewHolder extends RecyclerView.ViewHolder{

        View overlay;
        GridView gridView;

        SecureStuffViewHolder(View itemView, View overlay, GridView gridView) {
            super(itemView);
            this.overlay = overlay;
            this.gridView = gridView;
        }
    }

    /**
     * howMuch is the number of paths still wanted; both implementations return an empty list when
     * it is zero or negative.
     */
    private interface ThumbnailRetriever{
        List<String> retrieveThumbs(int howMuch);
    }

    private static class ContentProviderRetriever implements ThumbnailRetriever{

        private Context context;

        public ContentProviderRetriever(Context context) {
            this.context = context;
        }

        @Override
        public List<String> retrieveThumbs(int howMuch) {
            List<String> uris = new ArrayList<>();
            if (howMuch<=0){
                return uris;
            }
            String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Images newest first by DATE_ADDED; only the id is read, and each id is then resolved
            // to its thumbnail path.
            Cursor cursor = context.getContentResolver().query(baseUri, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor==null) {
                return uris;
            }
            // Stops once howMuch paths are collected; images without a thumbnail row are skipped
            // and not counted, so more than howMuch rows may be read.
            while (cursor.moveToNext() && uris.size()<howMuch) {
                Integer id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                String uri = retrieveThumbnailUriFromId(context, String.valueOf(id));
                if (uri!=null){
                    uris.add(uri);
                }
            }
            cursor.close();
            return uris;
        }

        @Nullable
        private String retrieveThumbnailUriFromId(Context context, String id) {
            String[] projection = { MediaStore.Images.Thumbnails.DATA };
            String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
            // The ? placeholder binds the image id; returns the DATA path of the first thumbnail
            // row, or null when there is no row or no cursor.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, new String[] {String.valueOf(id)}, null);
            if (cursor==null){
                return null;
            }
            String uri = null;
            if (cursor.moveToFirst()) {
                uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            }
            cursor.close();
            return uri;
        }
    }

    private static class ExcludedMetadataRetriever implements ThumbnailRetriever {
        @Override
        public List<String> retrieveThumbs(int howMuch){
            List<String> uris = new ArrayList<>();
            if (howMuch <= 0) {
                return uris;
            }

            Table table = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID)
                    .getExcludedMetadataTable();
            QueryResult result = null;
            try {
                QueryFilter filter = new QueryFilter();
                int order = table.getColIndexOrThrow("creation_date");
                // Sorts on creation_date with an empty filter and passes howMuch to the query.
                result = table.query(filter, order, false, howMuch, true);
                while (result.hasMoreElements()) {
                    Tuple tuple = result.nextElement();
                    String path = tuple.getStringField(tuple.getColIndexOrThrow("item_path"));
                    uris.add(path);
                }
            } catch (Exception e) {
                // Any failure, including a missing column, is logged, and the paths collected so
                // far are returned.
                Log.error(TAG_LOG, "Issue in query result", e);
            } finally {
                // Closing in finally releases the result whether or not the loop threw.
                if (result != null) {
                    result.close();
                }
            }
            return uris;
        }
    }

    private static class SecureStuffCardAdapter extends BaseAdapter{
        private Context context;
        private List<String> uris;

        public SecureStuffCardAdapter(Context context, List<String> uris) {
            this.context = context;
            this.uris = uris;
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageView result;
            // Reuses the ImageView the GridView passes back; otherwise builds a square,
            // center-cropped view.
            if (view==null){
                result = new SquaredImageView(context);
                result.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                result = (ImageView) view;
            }
            // Loads the path into the view, whether it is new or reused.
            Picasso.with(viewGroup.getContext()).load(uris.get(position)).into(result);
            return result;
        }
    }
}
