package com.gallavio.android.activities.adapter;

/**
 * An adapter whose items belong to sections (for example the time buckets of a timeline).
 */
public interface SectionItem {

    /**
     * A section; its toString() is the title shown for it.
     */
    interface Section {
    }

    /**
     * Returns the section of the item at the given position, or null if it has none.
     */
    Section getItemSection(int position);
}
