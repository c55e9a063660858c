/*
 * sync posts one label query to the server, then storeLabels upserts each returned label by guid,
 * rewrites its membership and user rows wholesale, deletes synchronized labels the server left
 * out, and refreshes item counts. The anchor is cached in memory and persisted through the
 * controller's store. It advances, and the needed flag clears, only when a response with data was
 * fully stored. The public methods lock the instance, so a sync, a reset and anchor reads never
 * interleave.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.entity.Member;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.dal.ILabelUsersRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Downloads the user's labels (albums, highlights, shared labels, faces) and their items from the
 * server into the labels and labels membership tables. The anchor is the time of the last
 * successful sync, 0 when never synced.
 */
public class LabelsSyncManager {

    private static final String TAG_LOG = LabelsSyncManager.class.getSimpleName();

    /**
     * Store key holding the persisted anchor.
     */
    private static final String ANCHOR_KEY = "labels_sync_anchor";

    /**
     * -1 means not yet read from the store; 0 means never synced.
     */
    private long syncAnchor = -1;
    /**
     * Starts true, so a fresh instance reports a sync as needed even when an anchor is stored.
     */
    private boolean syncNeeded = true;

    public synchronized long getSyncAnchor() {
        // Lazy load: without a store the anchor becomes 0 and is cached, and later calls return
        // the cached value.
        if (syncAnchor == -1) {
            Store store = Controller.getInstance().getStore();
            syncAnchor = store != null ? store.get(ANCHOR_KEY, Long.class, 0L) : 0L;
        }
        return syncAnchor;
    }

    /**
     * Callers hold the instance lock (reset and sync); it updates the cache and, when a store
     * exists, persists the value.
     */
    private void setSyncAnchor(long anchor) {
        syncAnchor = anchor;
        Store store = Controller.getInstance().getStore();
        if (store != null) {
            store.put(ANCHOR_KEY, anchor);
        }
    }

    /**
     * True until a sync succeeds, and again after a reset.
     */
    public synchronized boolean isSyncNeeded() {
        // An anchor of 0 alone is enough, whatever the flag says.
        return syncNeeded || getSyncAnchor() == 0;
    }

    /**
     * Forgets the anchor, so the next refresh downloads every label again.
     */
    public synchronized void reset() {
        // Writing 0 persists the reset, so a fresh read of the anchor also gives 0.
        setSyncAnchor(0);
        syncNeeded = true;
    }

    /**
     * Any failure, including a label without a labelid, is logged and swallowed. Rows already
     * written stay, while the anchor and flag keep their previous values.
     */
    public synchronized void sync() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        try {
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            // Origins are joined with commas, e.g. origins A, B, C give "A,B,C". The request
            // carries only this list, so each sync fetches all labels, not the changes since the
            // anchor.
            StringBuilder origins = new StringBuilder();
            for (Labels.Origin origin : Labels.Origin.getAllOrigins()) {
                if (origins.length() > 0) {
                    origins.append(",");
                }
                origins.append(origin.toString());
            }
            data.put("origin", origins.toString());
            request.put("data", data);
            JSONObject response = sapiHandler.query("label", "get", null, null, request, "POST");
            // A null reply, or one without data, leaves the tables, anchor and flag untouched.
            if (response == null || !response.has("data")) {
                Log.error(TAG_LOG, "Invalid labels response");
                return;
            }
            JSONArray serverLabels = response.getJSONObject("data").optJSONArray("labels");
            // A reply with data but no labels array is treated as empty, so every synchronized
            // label is then removed locally.
            storeLabels(controller.getLabels(), serverLabels != null ? serverLabels : new JSONArray());
            // The anchor is set only after the whole store succeeded.
            setSyncAnchor(System.currentTimeMillis());
            syncNeeded = false;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Labels sync failed", e);
        }
    }

    private void storeLabels(Labels labels, JSONArray serverLabels) throws Exception {
        Table labelsTable = labels.getTable();
        Table membershipTable = labels.getLabelsMemberShipTable();
        // Guids the server returned; a guid listed twice counts once for removal and count
        // updates.
        Set<String> serverGuids = new HashSet<>();
        try {
            labelsTable.open();
            membershipTable.open();
            for (int i = 0; i < serverLabels.length(); i++) {
                JSONObject serverLabel = serverLabels.getJSONObject(i);
                String guid = serverLabel.getString("labelid");
                serverGuids.add(guid);
                Label local = labels.getLabelByGuid(guid);
                // For an existing label with this guid, its row is rewritten under the same local
                // id; otherwise a new row is made.
                Tuple tuple = local != null ? labelsTable.createNewRow(local.getId()) : labelsTable.createNewRow();
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_NAME), serverLabel.optString("name"));
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_GUID), guid);
                // A missing setid gives -1, a missing coverid 0 and a missing origin the default
                // origin.
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_SETID), serverLabel.optLong("setid", -1));
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_COVERID), serverLabel.optLong("coverid", 0));
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_ORIGIN),
                        serverLabel.optString("origin", Labels.Origin.DEFAULT.toString()));
                // Server state wins: the dirty, deleted and suggested marks are cleared and the
                // label is marked synchronized, which makes it a candidate for later removal.
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_DIRTY), (long) 0);
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_SYNCHRONIZED), (long) 1);
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_DELETED), (long) 0);
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_SUGGESTED), (long) 0);
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_TYPE),
                        Labels.getLabelTypeFromMediaTypes(toList(serverLabel.optJSONArray("types"))));
                // Only the text "true" gives 1; any other value, or none, gives 0.
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_COLLABORATIVE),
                        "true".equals(serverLabel.optString("collaborative")) ? 1L : 0L);
                if (local != null) {
                    labelsTable.update(tuple);
                } else {
                    labelsTable.insert(tuple);
                }
                // The row key ties the membership and user rows written next to this label.
                long labelId = (Long) tuple.getKey();
                replaceMembership(membershipTable, labelId, serverLabel.optJSONArray("items"));
                replaceUsers(labelId, serverLabel.optJSONArray("members"));
            }
        } finally {
            // The tables are closed even when a label fails; such a failure then skips removal and
            // the count updates.
            labelsTable.close();
            membershipTable.close();
        }
        // This runs after the tables are closed, since removal opens the labels table itself.
        removeLabelsNotOnServer(labels, serverGuids);
        // Counts are refreshed after removal, once for each returned guid whose label is found.
        for (String guid : serverGuids) {
            Label label = labels.getLabelByGuid(guid);
            if (label != null) {
                labels.updateLabelCount(label.getId());
            }
        }
    }

    /**
     * Every membership row of the label is cleared first, so items dropped on the server
     * disappear; a missing items array leaves the label with none.
     */
    private void replaceMembership(Table membershipTable, long labelId, JSONArray items) throws Exception {
        QueryFilter filter = membershipTable.createQueryFilter();
        filter.addValueFilter(membershipTable.getColIndexOrThrow(LabelsMembership.MEMBER_LABEL_ID), true,
                QueryFilter.EQUAL, labelId);
        membershipTable.deleteMatching(filter);
        if (items == null) {
            return;
        }
        Vector<Table.BulkOperation> operations = new Vector<>();
        for (int i = 0; i < items.length(); i++) {
            Tuple tuple = membershipTable.createNewRow();
            tuple.setField(tuple.getColIndexOrThrow(LabelsMembership.MEMBER_LABEL_ID), labelId);
            tuple.setField(tuple.getColIndexOrThrow(LabelsMembership.MEMBER_ITEM_GUID), items.getString(i));
            // operation 0 is an insert
            operations.add(membershipTable.new BulkOperation(Table.BulkOperation.INSERT, tuple));
        }
        // All inserts go in one bulk call, e.g. three item guids give three insert operations.
        membershipTable.bulkOperations(operations);
    }

    /**
     * The label's owner and members as the server lists them: userid, firstname, lastname, owner.
     */
    private void replaceUsers(long labelId, JSONArray users) throws Exception {
        ILabelUsersRepository repository = LabelUsersRepository.getInstance();
        // Delete, then insert: the server list replaces the stored users entirely, and a missing
        // users array leaves an empty list to insert.
        repository.deleteAllByLabelId(labelId);
        List<Member> members = new ArrayList<>();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            Member member = new Member(user.optString("userid"), labelId);
            // Missing names become empty strings, and a missing owner flag means not owner.
            member.setFirstName(user.optString("firstname", ""));
            member.setLastName(user.optString("lastname", ""));
            members.add(member.setIsLabelOwner(user.optBoolean("owner")));
        }
        repository.insert(members);
    }

    /**
     * Labels already synchronized that the server no longer returns were deleted or left.
     * Labels never synchronized stay. Dirty ones only carry a local delete mark (set or undone), so
     * they go too.
     */
    private void removeLabelsNotOnServer(Labels labels, Set<String> serverGuids) throws Exception {
        // Ids are collected while the query is open and deleted only after its result is closed.
        Table labelsTable = labels.getTable();
        List<Long> toRemove = new ArrayList<>();
        try {
            labelsTable.open();
            QueryFilter filter = labelsTable.createQueryFilter();
            // Rows without a guid are kept, since they cannot be matched against the server.
            filter.addValueFilter(labelsTable.getColIndexOrThrow(Labels.LABEL_SYNCHRONIZED), true, QueryFilter.EQUAL, 1L);
            com.gallavio.storage.QueryResult result = labelsTable.query(filter);
            try {
                while (result.hasMoreElements()) {
                    Tuple row = result.nextElement();
                    String guid = row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(Labels.LABEL_GUID));
                    // E.g. with local synchronized g1, g2, g3 and server g1, g3, only g2 is
                    // removed.
                    if (guid != null && !serverGuids.contains(guid)) {
                        toRemove.add((Long) row.getKey());
                    }
                }
            } finally {
                result.close();
            }
            for (Long id : toRemove) {
                labelsTable.delete(id);
            }
        } finally {
            labelsTable.close();
        }
        // Membership and users are removed only for the labels deleted here.
        if (!toRemove.isEmpty()) {
            Table membershipTable = labels.getLabelsMemberShipTable();
            try {
                membershipTable.open();
                for (Long id : toRemove) {
                    QueryFilter filter = membershipTable.createQueryFilter();
                    filter.addValueFilter(membershipTable.getColIndexOrThrow(LabelsMembership.MEMBER_LABEL_ID), true,
                            QueryFilter.EQUAL, id);
                    membershipTable.deleteMatching(filter);
                    LabelUsersRepository.getInstance().deleteAllByLabelId(id);
                }
            } finally {
                membershipTable.close();
            }
        }
    }

    /**
     * A null array gives an empty list; each element is read as a string.
     */
    private static List<String> toList(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
