/*
 * Stores which users belong to which label in a local "labels_users" table and reads them back as
 * Member objects, using the current profile user where the table has nothing. Each query opens the
 * table, filters on the label id (plus the owner flag or user id), converts rows with
 * convertTupleToPOJO and closes the result in a finally block. When nothing matches and the
 * label's origin equals the DEFAULT origin, getCurrentUserAsOwnerIfLabelIsOmh builds the profile
 * user as owner instead. Writes go through fillTuple in one bulk operation, and one lazily created
 * instance, built from the controller's labels, is shared.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileModel;
import com.gallavio.client.entity.Member;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LabelUsersRepository implements ILabelUsersRepository {

    /**
     * Volatile so that, with double-checked locking, other threads never see a partly built
     * instance.
     */
    private static volatile ILabelUsersRepository instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance. The controller must already hold its labels on the first call.
     */
    public static ILabelUsersRepository getInstance() {
        if (instance == null) {
            synchronized (LabelUsersRepository.class) {
                if(instance == null) {
                    instance = new LabelUsersRepository(Controller.getInstance().getLabels());
                }
            }
        }
        return instance;
    }

    private static final String TAG_LOG = LabelUsersRepository.class.getSimpleName();
    private static final String LABEL_MEMBERS_TABLE_NAME = "labels_users";

    public static String ID = "_id";
    public static String LABEL_ID = "label_id";
    public static String USER_ID = "user_id";
    public static String USER_FIRST_NAME = "user_first_name";
    public static String USER_LAST_NAME = "user_last_name";
    public static String USER_IS_LABEL_OWNER = "user_is_label_owner";

    /**
     * Order must line up index for index with COL_TYPES, since the table is built from both arrays
     * together.
     */
    protected static final String[] COL_NAMES  = {
            ID,
            LABEL_ID,
            USER_ID,
            USER_FIRST_NAME,
            USER_LAST_NAME,
            USER_IS_LABEL_OWNER
    };

    // 1 = long column, 0 = string column
    protected static final int[] COL_TYPES  = {
            1,
            1,
            0,
            0,
            0,
            1
    };

    /**
     * Created when the object is built; every public method calls open before touching it.
     */
    private Table table = PlatformFactory.createTable(LABEL_MEMBERS_TABLE_NAME, COL_NAMES, COL_TYPES, 0);

    private Labels labels;

    /**
     * Protected so a subclass can supply its own Labels; other callers go through getInstance.
     */
    protected LabelUsersRepository(Labels labels) {
        this.labels = labels;
    }

    @Override
    public List<Member> getAllByLabelId(long labelId) throws IOException {
        table.open();
        QueryFilter queryFilter = table.createQueryFilter();
        queryFilter.addValueFilter(table.getColIndexOrThrow(LABEL_ID), true, 0, labelId);
        List<Member> members = new ArrayList<>();
        QueryResult result = this.table.query(queryFilter);
        try {
            // With no stored rows, the list holds only the built owner for a DEFAULT-origin label,
            // and is empty for any other label.
            if (result == null || result.getCount() == 0) {
                Member owner = getCurrentUserAsOwnerIfLabelIsOmh(labelId);
                if(owner != null) {
                    members.add(owner);
                }
                return members;
            }

            // Built once, outside the loop, from the profile settings.
            Member currentUser = getCurrentUser(labelId);

            while (result.hasMoreElements()) {
                Member userFromDb = convertTupleToPOJO(result.nextElement());
                // A row for the profile user is replaced by the profile copy, so the profile's
                // names win and only the owner flag comes from the table; setIsLabelOwner returns
                // the member, so the chained call adds it.
                if(userFromDb.getUserId().equals(currentUser.getUserId())) {
                    members.add(currentUser.setIsLabelOwner(userFromDb.isOwner()));
                } else {
                    members.add(userFromDb);
                }
            }

            return members;
        } finally {
            // Runs on every path, including the early return for an empty result.
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void insert(List<Member> users) throws IOException, Table.BulkOperationException {
        Vector<Table.BulkOperation> bulkOperations = new Vector<>();
        for (Member user : users) {
            Tuple tuple = table.createNewRow();
            fillTuple(tuple, user);
            bulkOperations.add(table.new BulkOperation(Table.BulkOperation.INSERT, tuple));
        }
        table.open();
        table.bulkOperations(bulkOperations);
        Log.trace(TAG_LOG, () -> String.format("Inserted %s members", String.valueOf(users.size())));
    }

    @Override
    public Member getLabelOwner(long labelId) throws IOException {
        table.open();

        QueryFilter queryFilter = table.createQueryFilter();
        queryFilter.addValueFilter(table.getColIndexOrThrow(LABEL_ID), true, 0, labelId);
        // The owner flag is stored as 1 or 0 (see fillTuple), so this picks owner rows only; if
        // several match, the first one returned is used.
        queryFilter.addValueFilter(table.getColIndexOrThrow(USER_IS_LABEL_OWNER), true, 0, 1);

        QueryResult result = this.table.query(queryFilter);

        try {
            if (result == null || result.getCount() == 0) {
                return getCurrentUserAsOwnerIfLabelIsOmh(labelId);
            }
            return convertTupleToPOJO(result.nextElement());
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public int deleteAllByLabelId(long labelId) throws IOException {
        table.open();
        // Returns whatever deleteMatching reports for the rows matching this label id.
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.addValueFilter(table.getColIndexOrThrow(LABEL_ID), true, 0, labelId);
        return table.deleteMatching(queryFilter);
    }

    @Override
    public void reset() throws IOException {
        table.open();
        table.reset();
    }

    @Override
    public Member getUserByUserIdAndLabelId(String userId, long labelId) throws IOException {

        // A null or empty id skips the table and falls back to the built owner, which is null for
        // labels whose origin is not DEFAULT.
        if(StringUtil.isNullOrEmpty(userId)) {
            return getCurrentUserAsOwnerIfLabelIsOmh(labelId);
        }

        table.open();
        QueryFilter queryFilter = table.createQueryFilter();
        queryFilter.addValueFilter(table.getColIndexOrThrow(LABEL_ID), true, 0, labelId);
        queryFilter.addValueFilter(table.getColIndexOrThrow(USER_ID), true, 6, userId);

        QueryResult result = this.table.query(queryFilter);
        try {
            if (result == null || result.getCount() == 0) {
                // No match gives null here, with no fallback to the profile user.
                return null;
            }
            return convertTupleToPOJO(result.nextElement());
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    protected Table getTable() {
        return table;
    }

    /**
     * Returns null unless the label is known and its origin string equals Labels.Origin.DEFAULT;
     * then it returns the profile user marked as owner.
     */
    private Member getCurrentUserAsOwnerIfLabelIsOmh(long labelId) {
        Member emtyMember = null;
        Label label = labels.getLabel(labelId);
        if(label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            emtyMember = getCurrentUser(labelId).setIsLabelOwner(true);
        }
        return emtyMember;
    }

    /**
     * Reads the controller's profile on each call; the owner flag is left for callers to set.
     */
    private Member getCurrentUser(long labelId) {
        ProfileModel profile = Controller.getInstance().getConfiguration().getProfileModel();
        Member currentUser = new Member(profile.getUserid(), labelId);
        currentUser.setFirstName(profile.getFirstname());
        currentUser.setLastName(profile.getLastname());
        return currentUser;
    }

    /**
     * Writes every column except ID; the owner flag becomes 1L or 0L to fit its long column, and
     * convertTupleToPOJO treats only 1L as true.
     */
    private void fillTuple(Tuple tuple, Member user) {
        tuple.setField(
                tuple.getColIndexOrThrow(LABEL_ID),
                user.getGroupId());
        tuple.setField(
                tuple.getColIndexOrThrow(USER_ID),
                user.getUserId());
        tuple.setField(
                tuple.getColIndexOrThrow(USER_FIRST_NAME),
                user.getFirstName());
        tuple.setField(
                tuple.getColIndexOrThrow(USER_LAST_NAME),
                user.getLastName());
        tuple.setField(
                tuple.getColIndexOrThrow(USER_IS_LABEL_OWNER),
                user.isOwner() ? 1L : 0L);
    }

    private Member convertTupleToPOJO(Tuple tuple) {
        long groupId = tuple.getLongField(tuple.getColIndexOrThrow(LABEL_ID));
        String userId = tuple.getStringField(tuple.getColIndexOrThrow(USER_ID));

        Member user = new Member(userId, groupId);
        user.setFirstName(tuple.getStringField(tuple.getColIndexOrThrow(USER_FIRST_NAME)));
        user.setLastName(tuple.getStringField(tuple.getColIndexOrThrow(USER_LAST_NAME)));
        user.setIsLabelOwner(tuple.getLongField(tuple.getColIndexOrThrow(USER_IS_LABEL_OWNER)) == 1L);
        return user;
    }
}
