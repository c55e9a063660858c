/*
 * Lists the items of one refreshable plugin's metadata table and returns the ones the user checks.
 * onCreate reads the plugin id and Config, builds a ListView with an empty view below it, and
 * loads the items on the io scheduler. loadItems drops deleted items, items outside the label
 * filter and names without a wanted extension, then sorts the rest newest first. showItems fills
 * the items field and the adapter in the same order, so a list position indexes items directly.
 * Each tap refreshes the title and rebuilds the done action, and returnSelection turns the checked
 * positions into ids and guids.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lets the user pick items of one source (REQUEST_REFRESHABLE_PLUGIN_ID) for the screen that
 * started it: the ids of the picked items (and their guids when asked) come back as the result,
 * together with the plugin id. The Config extra narrows the items (one label, some extensions)
 * and sets the texts.
 */
public class AndroidPickItemsFromSource extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = AndroidPickItemsFromSource.class.getSimpleName();

    /**
     * These are intent extra keys. The two REQUEST_ keys are read in onCreate, and
     * REQUEST_REFRESHABLE_PLUGIN_ID is also written back into the result beside the ids and guids.
     */
    public static final String REQUEST_REFRESHABLE_PLUGIN_ID = "REQUEST_REFRESHABLE_PLUGIN_ID";
    public static final String REQUEST_CONFIG = "REQUEST_CONFIG";
    public static final String RESULT_ITEM_IDS = "RESULT_ITEM_IDS";
    public static final String RESULT_ITEM_GUIDS = "RESULT_ITEM_GUIDS";

    private static final int MENU_DONE = 1;

    /**
     * Gives the page title for the number of selected items. Serializable, as it travels in the
     * intent with the Config.
     */
    public interface PageTitleSupplier extends Serializable {
        /**
         * updateTitle calls this with the number of checked rows. That number is 0 before the
         * items load.
         */
        String get(int selectedCount);
    }

    /**
     * What the caller asks of the picker.
     */
    public static class Config implements Serializable {
        public boolean isSingleItem;
        /**
         * When set, the done action is shown and accepted with nothing checked, and the result
         * then carries empty arrays.
         */
        public boolean allowEmptySelection;
        /**
         * This only keeps the done action visible. Pressing it with nothing checked still does
         * nothing unless allowEmptySelection is set.
         */
        public boolean doneActionAlwaysVisible;
        public boolean returnAlsoGuids;
        public boolean showBackArrow = true;
        public String doneActionMessage;
        /**
         * This is used only when nothing is checked and allowEmptySelection is set. Otherwise
         * doneActionMessage is used, or the platform's OK string when that is null.
         */
        public String doneActionMessageWhenEmptySelection;
        public PageTitleSupplier pageTitleSupplier;
        public ExtensionsFilter extensionsFilter;
        /**
         * When set, only the items of this label are listed.
         */
        public Long labelFilter;
        public String emptyViewTitle;
        public String emptyViewMessage;
        /**
         * A value of 0 means no icon. Any other value is used as a drawable resource drawn above
         * the text.
         */
        public int emptyViewIcon;
    }

    /**
     * Disposed in onDestroy, so a load that finishes after the activity is gone never reaches
     * showItems.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Position i in the list is items.get(i). getSelectedPositions and returnSelection depend on
     * this.
     */
    private final List<Tuple> items = new ArrayList<>();
    private Config config;
    private int pluginId;
    private RefreshablePlugin plugin;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra, the gallery plugin is used.
        pluginId = intent.getIntExtra(REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
        config = (Config) intent.getSerializableExtra(REQUEST_CONFIG);
        if (config == null) {
            config = new Config();
        }
        plugin = AppInitializer.i(this).getController().getRefreshablePluginManager().getRefreshablePlugin(pluginId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(config.showBackArrow);
        }

        listView = new ListView(this);
        listView.setChoiceMode(config.isSingleItem ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, view, position, id) -> selectionChanged());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the list all the space left over by the wrap-content empty
        // view below it.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(createEmptyView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Child 1 is the TextView from createEmptyView. The ListView switches visibility between
        // itself and this view according to whether its adapter is empty.
        listView.setEmptyView(root.getChildAt(1));
        setContentView(root);
        // The title is set before loading starts, so the supplier is asked for a count of 0 at
        // first.
        updateTitle();

        // A load error is only logged, and no adapter is set.
        disposables.add(Single.fromCallable(this::loadItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItems, RXUtils.LOG_ERROR));
    }

    private View createEmptyView() {
        TextView emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        StringBuilder text = new StringBuilder();
        if (config.emptyViewTitle != null) {
            text.append(config.emptyViewTitle);
        }
        if (config.emptyViewMessage != null) {
            // The newline is added only when both texts exist. For example, title "No photos" and
            // message "Take one" give two lines, while a message alone gives one.
            text.append(text.length() > 0 ? "\n" : "").append(config.emptyViewMessage);
        }
        emptyView.setText(text);
        if (config.emptyViewIcon != 0) {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, config.emptyViewIcon, 0, 0);
        }
        // It starts hidden, and the ListView's empty-view handling decides when it shows.
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * The items of the source that pass the filters of the config, the newest first.
     */
    private List<Tuple> loadItems() throws IOException {
        Table table = plugin.getMetadataTable();
        // The label is resolved into a set of guids before the table is read. null means no label
        // filter, and an empty set filters out every item.
        Set<String> labelGuids = config.labelFilter != null ? loadLabelGuids(config.labelFilter) : null;
        List<Tuple> result = new ArrayList<>();
        QueryResult queryResult = null;
        try {
            // The finally block closes the query result and the table even when the query or the
            // iteration throws.
            table.open();
            queryResult = table.query();
            while (queryResult.hasMoreElements()) {
                Tuple item = queryResult.nextElement();
                if (MediaMetadataUtils.isItemDeleted(item)) {
                    continue;
                }
                if (labelGuids != null && !labelGuids.contains(MediaMetadataUtils.getItemGuid(item))) {
                    continue;
                }
                if (config.extensionsFilter != null && !hasExtension(item, config.extensionsFilter)) {
                    continue;
                }
                result.add(item);
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
            table.close();
        }
        // The order is descending by creation date, with missing dates counted as 0 so they come
        // last. For example, with dates 5 and 9, compare(9, 5) is positive, so 9 comes before 5.
        Collections.sort(result, (left, right) -> Long.compare(getCreationDate(right), getCreationDate(left)));
        return result;
    }

    private Set<String> loadLabelGuids(long labelId) throws IOException {
        Table membership = Controller.getInstance().getLabels().getLabelsMemberShipTable();
        QueryFilter filter = membership.createQueryFilter();
        // Only membership rows whose label_id equals labelId are read.
        filter.addValueFilter(membership.getColIndexOrThrow("label_id"), true, 0, labelId);
        Set<String> guids = new HashSet<>();
        QueryResult queryResult = null;
        try {
            membership.open();
            queryResult = membership.query(filter);
            int guidIdx = membership.getColIndexOrThrow("item_guid");
            while (queryResult.hasMoreElements()) {
                // Rows with no guid are skipped, so they cannot match items.
                String guid = queryResult.nextElement().getStringFieldOrNullIfUndefined(guidIdx);
                if (guid != null) {
                    guids.add(guid);
                }
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
            membership.close();
        }
        return guids;
    }

    /**
     * An item without a name never matches. Extensions are given without the dot, which is added
     * here, so "peg" does not match "photo.jpeg". Both sides are lower-cased in Locale.ENGLISH, so
     * "IMG.JPG" matches "jpg" whatever the device locale.
     */
    private static boolean hasExtension(Tuple item, ExtensionsFilter filter) {
        String name = MediaMetadataUtils.getItemStringValue("name", item);
        if (name == null) {
            return false;
        }
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        for (String extension : filter.getExtensions()) {
            if (lowerName.endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    private static long getCreationDate(Tuple item) {
        Long date = MediaMetadataUtils.getItemLongValue("creation_date", item);
        return date != null ? date : 0L;
    }

    private void showItems(List<Tuple> loaded) {
        Log.debug(TAG_LOG, () -> "Items to pick: " + loaded.size());
        items.clear();
        items.addAll(loaded);
        List<String> names = new ArrayList<>();
        for (Tuple item : loaded) {
            names.add(MediaMetadataUtils.getItemStringValue("name", item));
        }
        int rowLayout = config.isSingleItem ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice;
        listView.setAdapter(new ArrayAdapter<>(this, rowLayout, names));
        // With the adapter in place and nothing checked, this brings the title and the done action
        // in line with the loaded list.
        selectionChanged();
    }

    private void selectionChanged() {
        updateTitle();
        supportInvalidateOptionsMenu();
    }

    private void updateTitle() {
        if (config.pageTitleSupplier != null) {
            // Without a supplier, the title set elsewhere is left as it is.
            setTitle(config.pageTitleSupplier.get(getSelectedPositions().size()));
        }
    }

    private List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        // Before showItems has run there is nothing to check, so the list is empty.
        if (listView == null || listView.getAdapter() == null) {
            return positions;
        }
        for (int i = 0; i < items.size(); i++) {
            if (listView.isItemChecked(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time supportInvalidateOptionsMenu triggers a
        // prepare, so at most one done item exists.
        menu.clear();
        boolean empty = getSelectedPositions().isEmpty();
        String title = empty && config.allowEmptySelection && config.doneActionMessageWhenEmptySelection != null
                ? config.doneActionMessageWhenEmptySelection : config.doneActionMessage;
        if (title == null) {
            title = getString(android.R.string.ok);
        }
        // The done action shows when something is checked, when empty selection is allowed, or
        // when it is forced visible. It is hidden only when all three are false.
        if (!empty || config.allowEmptySelection || config.doneActionAlwaysVisible) {
            MenuItem done = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, title);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == MENU_DONE) {
            List<Integer> positions = getSelectedPositions();
            // This covers the doneActionAlwaysVisible case with nothing checked. The press is
            // consumed and no result is sent.
            if (positions.isEmpty() && !config.allowEmptySelection) {
                return true;
            }
            returnSelection(positions);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnSelection(List<Integer> positions) {
        long[] ids = new long[positions.size()];
        String[] guids = new String[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            // The arrays are parallel to positions. ids[i] and guids[i] describe the same tuple,
            // in list order.
            Tuple item = items.get(positions.get(i));
            // Each key is cast to Long, so the metadata table must key its tuples by Long.
            ids[i] = (Long) item.getKey();
            guids[i] = MediaMetadataUtils.getItemGuid(item);
        }
        Intent result = new Intent();
        result.putExtra(RESULT_ITEM_IDS, ids);
        if (config.returnAlsoGuids) {
            result.putExtra(RESULT_ITEM_GUIDS, guids);
        }
        result.putExtra(REQUEST_REFRESHABLE_PLUGIN_ID, pluginId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }
}
