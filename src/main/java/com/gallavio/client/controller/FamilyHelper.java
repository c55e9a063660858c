/*
 * Keeps the user's family in memory as a FamilyModel plus the owner's user id. It is loaded lazily
 * from the family plugin's members table and replaced by the server's family get answer. Every
 * replacement goes through setFamily, which updates the fields, rewrites the table and posts a
 * FamilyModelChangeBusMessage with the old and new model. Leaving or deleting posts to the server
 * and, unless an error comes back, clears the family and resets the plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.Vector;

/**
 * The user's family: whether there is one, its members and whether the user owns it. The family
 * is read from the server (family?action=get) and kept in the members table of the family plugin,
 * so it is known at once when the app starts again. Leaving and deleting the family go to the
 * server too.
 */
public class FamilyHelper {

    private static final String TAG_LOG = FamilyHelper.class.getSimpleName();

    /**
     * The server's answer when the user has no family.
     */
    private static final String NO_FAMILY_ERROR = "FAM-1000";

    private static FamilyHelper instance;

    private final Controller controller;

    private FamilyModel familyModel;
    private String ownerUserId;

    private FamilyHelper(Controller controller) {
        this.controller = controller;
    }

    /**
     * Created on the first call with the Controller instance of that moment; the lock keeps two
     * threads from building two helpers.
     */
    public static synchronized FamilyHelper getInstance() {
        if (instance == null) {
            instance = new FamilyHelper(Controller.getInstance());
        }
        return instance;
    }

    /**
     * The family as last read, empty when the user has none.
     */
    public synchronized FamilyModel getFamilyModel() {
        // Null means not read yet: the first call fills it from the table, and later calls return
        // the cached model until setFamily replaces it.
        if (familyModel == null) {
            loadFromTable();
        }
        return familyModel;
    }

    public boolean familyExists() {
        return !getFamilyModel().isEmpty();
    }

    public synchronized boolean isUserFamilyOwner() {
        // Called for its side effect: the first load also sets ownerUserId from the table.
        getFamilyModel();
        String userId = controller.getConfiguration().getUserId();
        // If no owner is known the result is false, and it is also false when the configured user
        // id is null.
        return ownerUserId != null && ownerUserId.equals(userId);
    }

    /**
     * The token of a family invitation opened from a link, not yet accepted.
     */
    public String getPendingFamilyInviteToken() {
        return Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    }

    /**
     * Reads the family from the server and stores it; the family hub is shown while there is
     * one. Errors keep the family as it was.
     */
    public void updateFamilyMembersAndEnabledStatus() {
        try {
            JSONObject response = createSapiHandler().query("family", "get", null, null, null, "GET");
            if (response == null) {
                return;
            }
            if (response.has("error")) {
                String code = response.getJSONObject("error").optString("code");
                // Only this code means that the user has no family, and it clears the family; any
                // other error code is logged and the family stays as it was.
                if (NO_FAMILY_ERROR.equals(code)) {
                    setFamily(null, null, new Vector<FamilyModel.FamilyMember>(), new Vector<JSONObject>());
                } else {
                    Log.error(TAG_LOG, "Cannot read the family: " + code);
                }
                return;
            }
            JSONObject family = response.getJSONObject("data").getJSONObject("family");
            String familyId = family.optString("familyid");
            // Null when the field is absent, so that the owner can then come from a member flagged
            // as owner.
            String owner = family.optString("owner", null);
            Vector<FamilyModel.FamilyMember> members = new Vector<FamilyModel.FamilyMember>();
            Vector<JSONObject> rows = new Vector<JSONObject>();
            JSONArray array = family.optJSONArray("members");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject member = array.getJSONObject(i);
                String userId = member.optString("userid");
                // For example, firstname Ann with no lastname gives Ann; if both are empty the
                // name falls back to useremail, and then to the user id.
                String name = (member.optString("firstname", "") + " " + member.optString("lastname", "")).trim();
                if (StringUtil.isNullOrEmpty(name)) {
                    name = member.optString("useremail", userId);
                }
                members.add(new FamilyModel.FamilyMember(userId, name));
                // Only the first flagged member is taken, and only when the family object names no
                // owner.
                if (owner == null && member.optBoolean("owner")) {
                    owner = userId;
                }
                rows.add(member);
            }
            setFamily(familyId, owner, members, rows);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update the family members", e);
        }
    }

    /**
     * The user leaves the family.
     */
    public void leaveFamily() throws Exception {
        familyOperation("leave");
    }

    /**
     * The owner deletes the family, for all its members.
     */
    public void deleteFamily() throws Exception {
        familyOperation("delete");
    }

    private void familyOperation(String action) throws Exception {
        JSONObject response = createSapiHandler().query("family", action, null, null, null, "POST");
        // Only an error object throws; any other response, null included, counts as success.
        if (response != null && response.has("error")) {
            JSONObject error = response.getJSONObject("error");
            // Throwing here skips the clearing below, so the local family stays as it was.
            throw new SapiException(error.optString("code"), error.optString("message"));
        }
        // The local family is emptied without another server read, and then the family plugin is
        // reset.
        setFamily(null, null, new Vector<FamilyModel.FamilyMember>(), new Vector<JSONObject>());
        controller.getRefreshablePluginManager().getFamilyPlugin().reset();
    }

    private synchronized void setFamily(String familyId, String owner, Vector<FamilyModel.FamilyMember> members,
                                        Vector<JSONObject> rows) {
        // Read before the fields are replaced so that the message carries the previous model; on a
        // first call this loads it from the table.
        FamilyModel oldModel = getFamilyModel();
        familyModel = new FamilyModel(familyId, members);
        ownerUserId = owner;
        saveToTable(familyId, owner, rows);
        // Sent on every call, even when nothing changed.
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldModel, familyModel));
    }

    private Table getMembersTable() {
        // Null when the plugin manager or the family plugin is missing; saving is then skipped and
        // loading gives an empty model.
        FamilyPlugin familyPlugin = controller.getRefreshablePluginManager() != null
                ? controller.getRefreshablePluginManager().getFamilyPlugin() : null;
        return familyPlugin != null ? familyPlugin.getFamilyMembersTable() : null;
    }

    private void saveToTable(String familyId, String owner, Vector<JSONObject> rows) {
        Table table = getMembersTable();
        if (table == null) {
            // Without a table the in-memory family is still replaced, but nothing is stored.
            return;
        }
        try {
            table.open();
            // Every stored member is removed before the new ones are written, so an empty row list
            // leaves an empty table.
            table.reset();
            for (JSONObject member : rows) {
                String userId = member.optString("userid");
                Tuple row = table.createNewRow(userId);
                // Only the first and last name are stored; if both are empty this is the empty
                // string, and loadFromTable then falls back to the email, not to the user id.
                row.setField(table.getColIndexOrThrow(FamilyMembers.MEMBER_NAME),
                        (member.optString("firstname", "") + " " + member.optString("lastname", "")).trim());
                row.setField(table.getColIndexOrThrow(FamilyMembers.MEMBER_EMAIL), member.optString("useremail", ""));
                row.setField(table.getColIndexOrThrow(FamilyMembers.MEMBER_STATUS), member.optString("status", ""));
                row.setField(table.getColIndexOrThrow(FamilyMembers.MEMBER_IS_OWNER), userId.equals(owner) ? 1L : 0L);
                // A family id that is null or not a number is stored as 0, which reads back as
                // family id "0".
                row.setField(table.getColIndexOrThrow(FamilyMembers.MEMBER_FAMILY_ID), parseLong(familyId));
                table.insert(row);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot save the family members", e);
        } finally {
            closeQuietly(table);
        }
    }

    private void loadFromTable() {
        Vector<FamilyModel.FamilyMember> members = new Vector<FamilyModel.FamilyMember>();
        String familyId = null;
        // Cleared first so that a table without an owner row leaves no owner from before.
        ownerUserId = null;
        Table table = getMembersTable();
        if (table != null) {
            QueryResult result = null;
            try {
                table.open();
                result = table.query();
                while (result.hasMoreElements()) {
                    Tuple row = result.nextElement();
                    String userId = (String) row.getKey();
                    String name = row.getStringFieldOrNullIfUndefined(table.getColIndexOrThrow(FamilyMembers.MEMBER_NAME));
                    if (StringUtil.isNullOrEmpty(name)) {
                        name = row.getStringFieldOrNullIfUndefined(table.getColIndexOrThrow(FamilyMembers.MEMBER_EMAIL));
                    }
                    members.add(new FamilyModel.FamilyMember(userId, name));
                    Long isOwner = row.getLongFieldOrNullIfUndefined(table.getColIndexOrThrow(FamilyMembers.MEMBER_IS_OWNER));
                    if (isOwner != null && isOwner == 1L) {
                        // If several rows carry the flag, the last one read wins.
                        ownerUserId = userId;
                    }
                    Long id = row.getLongFieldOrNullIfUndefined(table.getColIndexOrThrow(FamilyMembers.MEMBER_FAMILY_ID));
                    if (id != null) {
                        // Each row stores the family id; the last non-null one read is kept.
                        familyId = String.valueOf(id);
                    }
                }
            } catch (Exception e) {
                // A read failure keeps the members read so far, and the model is still built
                // below.
                Log.error(TAG_LOG, "Cannot read the family members", e);
            } finally {
                if (result != null) {
                    result.close();
                }
                closeQuietly(table);
            }
        }
        // An empty or missing table gives a model with a null id and no members.
        familyModel = new FamilyModel(familyId, members);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            // This also covers null, since Long.parseLong throws NumberFormatException for it.
            return 0L;
        }
    }

    private static void closeQuietly(Table table) {
        try {
            table.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    protected SapiHandler createSapiHandler() {
        // A new handler is built for each request from the current configuration and its
        // credentials provider.
        Configuration configuration = controller.getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
}
