package com.gallavio.client.watchfolders;

/**
 * A folder of the device that holds media, as the media provider names it. Two buckets are equal
 * when id and name are.
 */
public class WatchFolderBucket {

    private final Integer id;
    private final String name;

    public WatchFolderBucket(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WatchFolderBucket)) {
            return false;
        }
        WatchFolderBucket other = (WatchFolderBucket) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * (id != null ? id.hashCode() : 0) + (name != null ? name.hashCode() : 0);
    }
}
