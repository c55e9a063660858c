/*
 * Defines the local family members table, with the member's user id, name, email and status as
 * text columns and the owner flag and family id as long columns, created through the platform
 * factory when the object is built.
 */
package com.gallavio.client.source.family;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;

/**
 * The table of the members of the user's family, keyed by the member's user id.
 */
public class FamilyMembers {

    /**
     * FamilyOrderedView builds a subquery from TABLE_NAME, MEMBER_USER_ID and MEMBER_NAME to match
     * item owners by member name, so renaming any of them changes that search SQL.
     */
    public static final String TABLE_NAME = "family_members";

    public static final String MEMBER_USER_ID = "member_user_id";
    public static final String MEMBER_NAME = "member_name";
    public static final String MEMBER_EMAIL = "member_email";
    public static final String MEMBER_STATUS = "member_status";
    public static final String MEMBER_IS_OWNER = "member_is_owner";
    public static final String MEMBER_FAMILY_ID = "member_family_id";

    private static final String[] COL_NAMES = new String[] {
        MEMBER_USER_ID,
        MEMBER_NAME,
        MEMBER_EMAIL,
        MEMBER_STATUS,
        MEMBER_IS_OWNER,
        MEMBER_FAMILY_ID
    };

    /**
     * As in FamilyItemsMetadata, 1 marks a long column and 0 a text column, in COL_NAMES order; a
     * new column needs its type at the same position.
     */
    private static final int[] COL_TYPES = new int[] {
        0, 0, 0, 0, 1, 1
    };

    private final SQLTable table;

    public FamilyMembers() {
        table = (SQLTable) PlatformFactory.createTable(TABLE_NAME, COL_NAMES, COL_TYPES, 0, false);
    }

    public SQLTable getTable() {
        return table;
    }
}
