package com.gallavio.client.controller;

/**
 * The space the space saver can free (or freed) in one source, and the number of its items.
 */
public class SpaceSaverSourceStatistics {

    private final int sourcePluginType;
    private final long space;
    private final int count;

    public SpaceSaverSourceStatistics(int sourcePluginType, long space, int count) {
        this.sourcePluginType = sourcePluginType;
        this.space = space;
        this.count = count;
    }

    /**
     * The id of the source plugin.
     */
    public int getSourcePluginType() {
        return sourcePluginType;
    }

    /**
     * In bytes.
     */
    public long getSpace() {
        return space;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "[source=" + sourcePluginType + ", space=" + space + ", count=" + count + "]";
    }
}
