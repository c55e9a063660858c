package com.gallavio.util.smsbackup;

import java.io.Serializable;

/**
 * One installed app in an app list backup: its name as shown to the user and its package. Two
 * entries are the same app when their packages are the same.
 */
public class AppEntry implements Serializable {

    private final String applicationName;
    private final String packageName;

    public AppEntry(String applicationName, String packageName) {
        this.applicationName = applicationName;
        this.packageName = packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppEntry)) {
            return false;
        }
        AppEntry other = (AppEntry) o;
        return packageName != null ? packageName.equals(other.packageName) : other.packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
