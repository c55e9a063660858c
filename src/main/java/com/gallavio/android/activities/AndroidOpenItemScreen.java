package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.BasicSourceHolderViewPager;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.controller.ItemIdArrayQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MetadataTableBasicUpdater;
import com.gallavio.client.controller.MetadataTableEventHandler;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.ui.itempreviewer.BaseItemPreviewerActivity;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * The item viewer: one page per item of the list the item was opened from (the query result
 * provider of the intent), each page the preview fragment of the item's media type. The local file
 * is shown when there is one, else the server's preview of the item.
 */
public class AndroidOpenItemScreen extends BaseItemPreviewerActivity {

    private static final String TAG_LOG = "AndroidOpenItemScreen";

    private RefreshablePlugin refreshablePlugin;
    private BasicSourceHolderViewPager pager;
    private ItemsPagerAdapter adapter;
    private QueryResult queryResult;
    private QueryResultProvider provider;
    private MetadataTableEventHandler itemsEventHandler;
    private MetadataTableBasicUpdater itemsUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        refreshablePlugin = AppInitializer.i(this).getController().getRefreshablePluginManager()
                .getRefreshablePlugin(getIntent().getIntExtra(DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM, 0));

        pager = new BasicSourceHolderViewPager(this, null);
        pager.setId(R.id.viewpager);
        FrameLayout container = findViewById(R.id.preview_fragment_container);
        container.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The bottom bar and the menu follow the item shown
                supportInvalidateOptionsMenu();
            }
        });

        provider = getQueryResultProvider();
        queryResult = provider.provideQueryResult(refreshablePlugin);
        if (!(queryResult instanceof CursorQueryResult)) {
            Log.error(TAG_LOG, "No items to show");
            finish();
            return;
        }
        Cursor cursor = ((CursorQueryResult) queryResult).getCursor();
        int position = Math.max(0, findPosition(cursor, provider.getItemId()));
        adapter = new ItemsPagerAdapter(this, cursor);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position, false);

        // The items are read again when their table changes (a delete, a refresh)
        itemsEventHandler = new MetadataTableEventHandler(refreshablePlugin.getMetadataTable(), refreshablePlugin);
        itemsUpdater = new MetadataTableBasicUpdater(() -> runOnUiThread(this::reloadItems));
        itemsEventHandler.setListener(itemsUpdater);
        BusService.registerMessageHandler(MetadataBusMessage.class, itemsEventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, itemsEventHandler);
    }

    /**
     * When items came or went, the pages follow the items read again: the viewer stays on the item
     * shown; when that item was deleted, it shows the first item after it (in the old order) that is
     * still there (the last one left, when none after it is), and the viewer closes when no item is left.
     */
    private void reloadItems() {
        QueryResult items = provider.provideQueryResult(refreshablePlugin);
        Cursor shown = adapter.getCursor();
        if (isFinishing() || !(items instanceof CursorQueryResult) || sameItems(shown, ((CursorQueryResult) items).getCursor())) {
            if (items != null) {
                items.close();
            }
            return;
        }
        long currentId = shown.moveToPosition(pager.getCurrentItem()) ? shown.getLong(adapter.mRowIDColumn) : -1;
        Cursor cursor = ((CursorQueryResult) items).getCursor();
        int position = findPosition(cursor, currentId);
        for (int next = pager.getCurrentItem() + 1; position < 0 && shown.moveToPosition(next); next++) {
            position = findPosition(cursor, shown.getLong(adapter.mRowIDColumn));
        }
        queryResult.close();
        queryResult = items;
        if (items.getCount() == 0) {
            finish();
            return;
        }
        if (position < 0) {
            position = items.getCount() - 1;
        }
        adapter = new ItemsPagerAdapter(this, cursor);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position, false);
        supportInvalidateOptionsMenu();
    }

    /**
     * The provider of the intent, or the single item of the "id" extra (the music notification).
     */
    private QueryResultProvider getQueryResultProvider() {
        Parcelable provider = getIntent().getParcelableExtra(DisplayManager.OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM);
        if (provider instanceof AndroidQueryResultProvider) {
            return (AndroidQueryResultProvider) provider;
        }
        long itemId = getIntent().getLongExtra(DisplayManager.ITEM_ID_PARAM, -1);
        Vector<Long> items = new Vector<>();
        items.add(itemId);
        return new ItemIdArrayQueryResultProvider(items).atItemId(itemId);
    }

    /** Whether the items read again are the ones shown, in the same order. */
    private boolean sameItems(Cursor shown, Cursor read) {
        if (shown.getCount() != read.getCount()) {
            return false;
        }
        for (int i = 0; shown.moveToPosition(i) && read.moveToPosition(i); i++) {
            if (shown.getLong(adapter.mRowIDColumn) != read.getLong(adapter.mRowIDColumn)) {
                return false;
            }
        }
        return true;
    }

    /** The position of the item in the cursor, -1 when it is not there. */
    private static int findPosition(Cursor cursor, long itemId) {
        int idColumn = cursor.getColumnIndex("_id");
        if (idColumn < 0) {
            idColumn = cursor.getColumnIndexOrThrow("id");
        }
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (cursor.getLong(idColumn) == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (itemsEventHandler != null) {
            BusService.unregisterMessageHandler(MetadataBusMessage.class, itemsEventHandler);
            BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, itemsEventHandler);
            itemsUpdater.onDestroy();
        }
        if (queryResult != null) {
            queryResult.close();
        }
    }

    @Override
    protected BasicFragment getCurrentFragment() {
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        return (BasicFragment) adapter.getFragment(pager.getCurrentItem());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media_item_preview;
    }

    /**
     * The page's fragment fills the top menu itself; the bottom bar gets the fragment's bottom
     * menu after the fragment prepared the top one, so the page's favourite items of each menu
     * are set while that menu is the page's last one. A page the pager has not added yet (the items
     * were read again) fills it once the pager makes it its current page.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean result = super.onPreparePanel(featureId, view, menu);
        ActionMenuView bottomBar = getBottomBarMenuView();
        BasicFragment fragment = getCurrentFragment();
        if (featureId == Window.FEATURE_OPTIONS_PANEL && bottomBar != null && fragment instanceof SourceHolderFragment
                && fragment.isAdded()) {
            Menu bottomMenu = bottomBar.getMenu();
            bottomMenu.clear();
            SourceHolderFragment sourceHolderFragment = (SourceHolderFragment) fragment;
            sourceHolderFragment.onCreateBottomOptionsMenu(bottomMenu, getMenuInflater());
            sourceHolderFragment.onPrepareBottomOptionsMenu(bottomMenu);
            bottomBar.setOnMenuItemClickListener(sourceHolderFragment::onOptionsItemSelected);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }

    /**
     * What a page draws: the item's file or preview on the device, else the server's preview,
     * downloaded into the plugin's temporary directory.
     */
    private OpenItemRepresentation createRepresentation(Tuple item) {
        String path = MediaMetadataUtils.getItemOrPreviewPath(item);
        if (StringUtil.isNotNullNorEmpty(path) && new File(path).exists()) {
            return new OpenItemRepresentation(path);
        }
        final String guid = MediaMetadataUtils.getItemGuid(item);
        final Context context = getApplicationContext();
        OpenItemRepresentation representation = new OpenItemRepresentation((String) null);
        if (StringUtil.isNotNullNorEmpty(guid)) {
            representation.withRemoteNeaterVersion(() -> downloadPreview(context, guid));
        }
        return representation;
    }

    private static Object downloadPreview(Context context, String guid) {
        try {
            String url = CompositionRoot.getImageUrlProvider().getUrlForBigThumbnail(guid);
            Bitmap bitmap = CompositionRoot.getImageLoader(context)
                    .loadBitmapFromNetwork(url, ImageLoaderOptions.noOptions()).blockingGet();
            if (bitmap == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), "preview_" + guid + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot download the preview of " + guid, e);
            return null;
        }
    }

    private class ItemsPagerAdapter extends CursorFragmentStatePagerAdapter {

        ItemsPagerAdapter(Context context, Cursor cursor) {
            super(context, getSupportFragmentManager(), cursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cursor) {
            long itemId = cursor.getLong(mRowIDColumn);
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            MediaTypePlugin mediaTypePlugin = item != null
                    ? MediaTypePluginManager.getMediaTypePlugin(MediaMetadataUtils.getMediaMetadataType(item))
                    : MediaTypePluginManager.getMediaTypePlugin("picture");
            SourceHolderFragment fragment = (SourceHolderFragment) mediaTypePlugin.createItemPreviewFragment(item);
            Bundle args = new Bundle();
            args.putLong(SourceHolderFragment.ITEM_ID, itemId);
            args.putInt(SourceHolderFragment.REFRESHABLE_PLUGIN_ID, refreshablePlugin.getId());
            args.putBoolean(SourceHolderFragment.SET_ZOOMABLE, true);
            args.putString(SourceHolderFragment.ITEM_MEDIA_TYPE, mediaTypePlugin.getMediaType());
            fragment.setArguments(args);
            if (item != null) {
                fragment.setResource(createRepresentation(item));
            }
            return fragment;
        }
    }
}
