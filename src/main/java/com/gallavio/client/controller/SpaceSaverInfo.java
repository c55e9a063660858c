package com.gallavio.client.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * What the space saver can free (or freed), source by source.
 */
public class SpaceSaverInfo {

    private final List<SpaceSaverSourceStatistics> sourcesStatistics;

    public SpaceSaverInfo(List<SpaceSaverSourceStatistics> sourcesStatistics) {
        this.sourcesStatistics = new ArrayList<SpaceSaverSourceStatistics>(sourcesStatistics);
    }

    public List<SpaceSaverSourceStatistics> getSourcesStatistics() {
        return sourcesStatistics;
    }

    /**
     * The space of all the sources, in bytes.
     */
    public long getSpace() {
        long space = 0;
        for (SpaceSaverSourceStatistics statistics : sourcesStatistics) {
            space += statistics.getSpace();
        }
        return space;
    }

    /**
     * The items of all the sources.
     */
    public int getCount() {
        int count = 0;
        for (SpaceSaverSourceStatistics statistics : sourcesStatistics) {
            count += statistics.getCount();
        }
        return count;
    }

    @Override
    public String toString() {
        return "SpaceSaverInfo[space=" + getSpace() + ", sources=" + sourcesStatistics + "]";
    }
}
