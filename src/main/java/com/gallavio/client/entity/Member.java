package com.gallavio.client.entity;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

/**
 * A user of a shared label (group): the label owner or a member who joined it.
 */
public class Member {

    private String userId;
    private long groupId;
    private String firstName;
    private String lastName;
    private boolean isOwner;

    public Member(String userId, long groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    /**
     * The text shown for a member without first and last name.
     */
    public static String getNoUserNamePlaceholder() {
        return Controller.getInstance().getLocalization().getLanguage("label_member_no_name");
    }

    public String getUserId() {
        return userId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public Member setIsLabelOwner(boolean isOwner) {
        this.isOwner = isOwner;
        return this;
    }

    /**
     * The display name: first and last name separated by a space, "" when both are missing.
     */
    @Override
    public String toString() {
        StringBuilder name = new StringBuilder();
        if (StringUtil.isNotNullNorEmpty(firstName)) {
            name.append(firstName);
        }
        if (StringUtil.isNotNullNorEmpty(lastName)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName);
        }
        return name.toString();
    }
}
