/*
 * Immutable value of three ints, built only through create. Equality covers all three, and the
 * hash mixes them in declaration order.
 */
package com.gallavio.domain.backup;

/**
 * How many items of a source plugin are backed up and how many are not. Equal counts of the same
 * plugin compare equal.
 */
public final class PluginBackupStatus {

    private final int pluginId;
    private final int securedCount;
    private final int unsecuredCount;

    private PluginBackupStatus(int pluginId, int securedCount, int unsecuredCount) {
        this.pluginId = pluginId;
        this.securedCount = securedCount;
        this.unsecuredCount = unsecuredCount;
    }

    /**
     * Counts are stored as given, with no range check.
     */
    public static PluginBackupStatus create(int pluginId, int securedCount, int unsecuredCount) {
        return new PluginBackupStatus(pluginId, securedCount, unsecuredCount);
    }

    public int pluginId() {
        return pluginId;
    }

    public int securedCount() {
        return securedCount;
    }

    public int unsecuredCount() {
        return unsecuredCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PluginBackupStatus)) {
            return false;
        }
        PluginBackupStatus that = (PluginBackupStatus) o;
        return pluginId == that.pluginId && securedCount == that.securedCount
                && unsecuredCount == that.unsecuredCount;
    }

    @Override
    public int hashCode() {
        // Starts from pluginId itself, then multiplies by 1000003 and XORs in each count. Example:
        // pluginId 2 and securedCount 3 give 2000006 XOR 3 = 2000005 after the first step; later
        // steps wrap around on int overflow, which only scrambles the hash further.
        int h = pluginId;
        h = h * 1000003 ^ securedCount;
        h = h * 1000003 ^ unsecuredCount;
        return h;
    }

    @Override
    public String toString() {
        return "PluginBackupStatus{pluginId=" + pluginId + ", securedCount=" + securedCount
                + ", unsecuredCount=" + unsecuredCount + "}";
    }
}
