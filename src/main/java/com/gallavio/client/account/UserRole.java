package com.gallavio.client.account;

import com.gallavio.org.json.me.JSONObject;

/**
 * A role of the user, as listed by profile/role: NOQUOTA is the role of a user whose storage
 * plan has ended (grace period). Roles the client does not handle are UNKNOWN.
 */
public enum UserRole {
    NOQUOTA,
    UNKNOWN;

    /**
     * Reads the role from its "name" field, e.g. {"name":"NOQUOTA"}.
     */
    public static UserRole from(JSONObject jsonRole) {
        String name = jsonRole.optString("name", null);
        if (name != null) {
            for (UserRole role : values()) {
                if (role.name().equalsIgnoreCase(name)) {
                    return role;
                }
            }
        }
        return UNKNOWN;
    }
}
