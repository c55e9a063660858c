/*
 * Finds local media items and either measures how much space deleting them would free or actually
 * deletes them. computeSpaceSaverInfo sums the size of every item the query matches.
 * performCleanOperation deletes each matching file through a DeleteStrategy and blanks its stored
 * paths in the metadata table. Both paths share performQueryOnPlugin, which filters on path,
 * dirty, deleted, upload and guid columns and skips items under the removable SD card path when
 * one is known. The low and ok space signals show or hide a critical notification, depending on
 * whether the freeable total is above a fixed threshold.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.functional.Optional;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class SpaceSaverController {

    /**
     * Compared strictly against the summed size of all matching items, so a total exactly equal to
     * this value does not count as over the threshold.
     */
    public static final long CRITICAL_NOTIFICATION_MINIMUM_FREEABLE_SPACE = 104857600L;
    private static final String TAG_LOG = SpaceSaverController.class.getSimpleName();

    /**
     * Used exactly as supplied; getPlugins returns this same list.
     */
    private List<RefreshablePlugin> plugins;
    private DeleteStrategy deleteStrategy;
    /**
     * When present, every query adds a filter on item_path built from this directory, so items
     * stored under it are left alone.
     */
    private Optional<String> excludedPath;

    public boolean isLowSpace() {
        return PlatformFactory.isLowSpace();
    }

    public SpaceSaverController(DeleteStrategy deleteStrategy) {
        // The default setup covers only the gallery plugin and excludes whatever SD card path the
        // media utilities guess.
        this(retrieveDefaultPlugins(),
                deleteStrategy,
                Controller.getInstance().getMediaUtils().guessRemovableSdCardPath());
    }

    public SpaceSaverController(List<RefreshablePlugin> plugins,
                                DeleteStrategy deleteStrategy,
                                Optional<String> optionalSdCardPath) {
        this.plugins = plugins;
        this.deleteStrategy = deleteStrategy;
        this.excludedPath = optionalSdCardPath;
    }

    private static Vector<RefreshablePlugin> retrieveDefaultPlugins() {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));
        return plugins;
    }

    private void notifyMonitorOfCleanup() {
        Controller controller = Controller.getInstance();
        String eventName =
                controller.getLocalization().getLanguage("monitor_tag_free_up_space");
        controller.getMonitor().sendEvent(eventName);
    }

    /**
     * A monitor event is sent once per call, and only when there is at least one plugin. Each
     * plugin's result is appended in list order. Afterwards the freeable total is recomputed with
     * fresh queries, and the notification is hidden if it is no longer above the threshold.
     * Example: 150 units freeable before, 0 after a full cleanup, so the notification is hidden.
     */
    public SpaceSaverInfo performCleanOperation() {
        List<SpaceSaverSourceStatistics> result = new Vector<>();
        if (!getPlugins().isEmpty()){
            notifyMonitorOfCleanup();
        }

        for (RefreshablePlugin refreshablePlugin : getPlugins()) {
            result.add(performCleanOperationOnSource(refreshablePlugin));
        }

        if (!isFreeableMemoryOverThreshold()) {
            hideLimitedSpaceNotification();
        }

        return new SpaceSaverInfo(result);
    }

    public SpaceSaverInfo computeSpaceSaverInfo() {
        Vector<SpaceSaverSourceStatistics> statistics = new Vector<>();


        for (RefreshablePlugin refreshablePlugin : getPlugins()) {
            statistics.add(computeSourceStatistics(refreshablePlugin));
        }

        return new SpaceSaverInfo(statistics);
    }

    protected SpaceSaverSourceStatistics computeSourceStatistics(RefreshablePlugin refreshablePlugin) {

        // The query result is closed in the finally block even if building the statistics throws.
        QueryResult queryResult = performQueryOnPlugin(refreshablePlugin);

        try {

            SpaceSaverSourceStatistics sourceStatistics =
                    computeStatisticsOfQueryResult(refreshablePlugin, queryResult);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Query terminated for source " + refreshablePlugin.getTag()
                        + " source statistics are:" + sourceStatistics);
            }
            return sourceStatistics;
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
        }
    }

    private SpaceSaverSourceStatistics computeStatisticsOfQueryResult(RefreshablePlugin refreshablePlugin, QueryResult queryResult) {

        long readableSpace = 0;
        int nItems = 0;
        // A null query result, from a failed query, ends the loop at once and gives 0 space and 0
        // items. Example: three rows with sizes 10, 20 and 30 give readableSpace 60 and nItems 3.
        while (queryResult != null && queryResult.hasMoreElements()) {
            Tuple tuple = queryResult.nextElement();

            int sizeIndex = tuple.getColIndexOrThrow("size");
            long size = tuple.getLongField(sizeIndex);
            readableSpace += size;

            nItems++;
        }

        SpaceSaverSourceStatistics sourceStatistics =
                new SpaceSaverSourceStatistics(refreshablePlugin.getId(), readableSpace, nItems);

        return sourceStatistics;
    }

    private SpaceSaverSourceStatistics performCleanOperationOnSource(RefreshablePlugin refreshablePlugin) {

        QueryResult queryResult = performQueryOnPlugin(refreshablePlugin);

        long readableSpace = 0;
        int nItems = 0;
        // The table is opened here, before the loop, and closed in the outer finally together with
        // the query result; close errors are swallowed so both are attempted.
        Table table = refreshablePlugin.getMetadataTable();

        try {
            try {

                table.open();

                while (queryResult != null && queryResult.hasMoreElements()) {
                    Tuple tuple = queryResult.nextElement();

                    int sizeIndex = tuple.getColIndexOrThrow("size");
                    long size      = tuple.getLongField(sizeIndex);

                    int pathIndex = tuple.getColIndexOrThrow("item_path");
                    String pathValue = tuple.getStringField(pathIndex);


                    // Only files the strategy reports as deleted add to the freed space and item
                    // count and have their metadata paths cleared. A failed deletion leaves that
                    // row untouched.
                    if (deleteStrategy.deleteFile(refreshablePlugin, pathValue)) {
                        readableSpace += size;
                        nItems += 1;

                        emptyPathField(table, pathValue);
                    }
                }

            } catch (IOException e) {
                // An open failure is logged rather than thrown; since open comes before the loop,
                // the method then returns zero space and zero items for this plugin.
                Log.error(TAG_LOG, "Unable to open table " + table.getName());
            }

        } finally {
            try{ table.close();} catch (Exception e) {}
            try{ queryResult.close();} catch (Exception e) {}
        }

        return new SpaceSaverSourceStatistics(refreshablePlugin.getId(), readableSpace, nItems);
    }

    /**
     * Queries the rows filtered by this path on item_path. For each row it builds an update row
     * with the same key and sets both item_path and native_folder_name to empty strings. The
     * updates are collected and applied in one bulk call after the loop. Any exception is logged
     * instead of thrown, and the table and result are closed in the finally block.
     */
    protected void emptyPathField(Table table, String pathValue) {

        Log.debug(TAG_LOG, "looking for path = " + pathValue);
        QueryFilter query = new QueryFilter();
        int pathColIndex = table.getColIndexOrThrow("item_path");
        query.addValueFilter(pathColIndex, true, 0, pathValue);

        QueryResult res = null;
        Vector<Table.BulkOperation> bulkOperations = null;
        try {
            res = table.query(query);
            bulkOperations = new Vector<>();

            while (res.hasMoreElements()) {
                Tuple existingTuple = res.nextElement();
                Object key = existingTuple.getKey();

                Log.debug(TAG_LOG, "cleaning path of element " + key);

                Tuple pathCleanTuple = table.createNewRow(key);

                int pathIndex = pathCleanTuple.getColIndexOrThrow("item_path");
                pathCleanTuple.setField(pathIndex, "");

                int nativePathIndex = pathCleanTuple.getColIndexOrThrow("native_folder_name");
                pathCleanTuple.setField(nativePathIndex, "");

                bulkOperations.add(table.new BulkOperation(Table.BulkOperation.UPDATE, pathCleanTuple));
            }

            table.bulkOperations(bulkOperations);
        } catch (Exception e) {
            Log.error(TAG_LOG, "error trying to clear local item paths on tuple");
        } finally {
            try{ table.close();} catch (Exception e) {}
            try{ res.close();} catch (Exception e) {}
        }
    }

    /**
     * Returns null for a null plugin or when any step throws; callers treat null as a source with
     * no matching items.
     */
    private QueryResult performQueryOnPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin == null) {
            return null;
        }

        QueryResult result = null;

        try {
            Table table = refreshablePlugin.getMetadataTable();
            QueryFilter query = new QueryFilter();

            // Each filter from here to the guid filter restricts one metadata column: item path,
            // the dirty, dirty_content and deleted flags, upload_content_status against
            // MediaMetadata.ITEM_COMPLETELY_UPLOADED, and guid.
            int pathColIndex = table.getColIndexOrThrow("item_path");
            query.addValueFilter(pathColIndex, true, 6, "file://%");

            int dirtyIndex = table.getColIndexOrThrow("dirty");
            query.addValueFilter(dirtyIndex, true, 0, 0);

            int dirtyContentIndex = table.getColIndexOrThrow("dirty_content");
            query.addValueFilter(dirtyContentIndex, true, 0, 0);

            int deletedIndex = table.getColIndexOrThrow("deleted");
            query.addValueFilter(deletedIndex, true, 0, 0);

            int uploadContentIndex = table.getColIndexOrThrow("upload_content_status");
            query.addValueFilter(uploadContentIndex, true, 0, MediaMetadata.ITEM_COMPLETELY_UPLOADED);

            int guidIndex = table.getColIndexOrThrow("guid");
            query.addValueFilter(guidIndex, true, 8, "NOT NULL");

            // Skip items stored on the removable SD card
            excludedPath.ifPresent(path -> {
                int itemPathIndex = table.getColIndexOrThrow("item_path");
                query.addValueFilter(itemPathIndex, true, 7, "file://" + path + "/%");
            });

            // Only size and item_path are projected because those are the only columns the
            // statistics and cleanup loops read.
            query.setProjection(new String[]{"size", "item_path"});
            result = table.query(query, true);
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Query terminated for source " + refreshablePlugin.getTag()
                        + " terminated with error: " + e.getMessage());
            }
        }

        return result;
    }

    public void handleLowSpaceSignal() {
        // Shows the notification only when strictly more than the threshold could be freed;
        // otherwise it does nothing and leaves any existing notification as it is.
        if(isFreeableMemoryOverThreshold()) {
            showLimitedSpaceNotification();
        }
    }

    /**
     * Runs the full query on every plugin on each call, so the answer reflects the metadata table
     * at that moment. Example: a total of the threshold plus 1 returns true, and exactly the
     * threshold returns false.
     */
    public boolean isFreeableMemoryOverThreshold() {
        SpaceSaverInfo spaceSaverInfo = computeSpaceSaverInfo();

        long spaceSaverFreeableMemory = spaceSaverInfo.getSpace();
        return spaceSaverFreeableMemory > CRITICAL_NOTIFICATION_MINIMUM_FREEABLE_SPACE;
    }

    protected void showLimitedSpaceNotification() {
        Controller.getInstance()
            .getNotificationController()
            .showNotificationSpaceSaverCritical();
    }

    public void handleOkSpaceSignal() {
        // Hides the notification unconditionally, without computing freeable space.
        hideLimitedSpaceNotification();
    }

    private void hideLimitedSpaceNotification() {
        Controller.getInstance()
            .getNotificationController()
            .hideNotification(14);
    }

    public List<RefreshablePlugin> getPlugins() {
        return plugins;
    }

    /**
     * The boolean result decides whether a file counts toward freed space and whether its metadata
     * paths are cleared.
     */
    public static interface DeleteStrategy {
        boolean deleteFile(RefreshablePlugin refreshablePlugin, String filePath);
    }
}
