package com.gallavio.client.source.family;

import java.util.Vector;

/**
 * The family as the server describes it: its id, its members and whether the user owns it.
 */
public class FamilyModel {

    /**
     * An entry of the family members list.
     */
    public static class FamilyItem {
    }

    /**
     * The entry that invites a new member.
     */
    public static class FamilyInviteMember extends FamilyItem {
    }

    public static class FamilyMember extends FamilyItem {

        private final String userId;
        private final String name;

        public FamilyMember(String userId, String name) {
            this.userId = userId;
            this.name = name;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }
    }

    private final String familyId;
    private final Vector<FamilyMember> members;

    public FamilyModel(String familyId, Vector<FamilyMember> members) {
        this.familyId = familyId;
        this.members = members != null ? members : new Vector<FamilyMember>();
    }

    public String getFamilyId() {
        return familyId;
    }

    /**
     * A model with no members: no family has been retrieved yet, or there is none.
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    public Vector<FamilyMember> getMembers() {
        return members;
    }

    /**
     * A new vector each call, so callers may add entries (such as the invite entry) to it.
     */
    public Vector<FamilyItem> getAllFamilyItems() {
        return new Vector<FamilyItem>(members);
    }
}
