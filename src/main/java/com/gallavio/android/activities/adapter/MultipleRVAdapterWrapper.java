/*
 * Combines several view-type-mapped adapters into one RecyclerView adapter by laying their items
 * end to end in registration order. A wrapper position is turned into an adapter-local one by
 * walking the active adapters and subtracting each one's item count until the position falls
 * inside one of them. View holder creation is routed by view type to the adapter whose ViewTypeMap
 * contains that type. The inner Adapters object owns the registration order, the active flags and
 * a cached list of active adapters that is rebuilt after any add or activation change. A wrapped
 * adapter's onChanged, and every setActive call, become a full notifyDataSetChanged on the
 * wrapper.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MultipleRVAdapterWrapper is an adapter wrapper that allows to use in
 * the same RecyclerView different adapters that can display different
 * item types (using the view-type)
 *
 * In order to be compatible, the wrapped RecyclerView adapters must
 * declare a non empty set of item viewTypes and exclusively that
 * set of item viewTypes compared to the other wrapped adapters.
 */
public class MultipleRVAdapterWrapper extends RecyclerView.Adapter implements SectionItem {

    /**
     * Registry shared by every position, view type and lifecycle method below; all of them read
     * its order and active flags.
     */
    private final Adapters adapters = new Adapters();

    public MultipleRVAdapterWrapper() {
        // Ids come from the wrapped adapters through getItemId, so each wrapped adapter's ids must
        // stay stable for this to hold.
        setHasStableIds(true);
    }

    public void addAdapter(ViewTypeMappedAdapter adapter) {
        adapters.add(adapter);
        // A new observer is registered on every call, and it overrides only onChanged, so range
        // notifications from a wrapped adapter are not passed on.
        adapter.registerAdapterDataObserver(new DataSetObserverWrapper());
    }

    /**
     * add already marks the adapter active, so passing false hides it; unlike the public
     * setActive, no data change is notified here.
     */
    public void addAdapter(ViewTypeMappedAdapter adapter, boolean isActive) {
        addAdapter(adapter);
        adapters.setActive(adapter, isActive);
    }

    public void setActive(ViewTypeMappedAdapter adapter, boolean active) {
        this.adapters.setActive(adapter, active);
        // A full refresh is needed because hiding or showing one adapter shifts the positions of
        // every adapter after it.
        notifyDataSetChanged();
    }

    public boolean isActive(ViewTypeMappedAdapter adapter) {
        return this.adapters.isActive(adapter);
    }

    private List<ViewTypeMappedAdapter> getAdapters() {
        return adapters.getAdapters();
    }

    @Override
    public int getItemCount() {
        // Only active adapters are summed; for example, active adapters with 1 and 20 items give
        // 21.
        List<ViewTypeMappedAdapter> adapters = getAdapters();
        int itemCount = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            itemCount += adapter.getItemCount();
        }
        return itemCount;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Entries are visited in HashMap order, and the first map containing the type whose
        // adapter is active wins; types of inactive adapters are not served.
        for (Map.Entry<ViewTypeMap, AdapterState> item : adapters.getTypeViewStateMap().entrySet()) {
            if (item.getKey().containsViewType(viewType)) {
                AdapterState adapter = item.getValue();
                if (adapter.isActive) {
                    return adapter.adapter.onCreateViewHolder(parent, viewType);
                }
            }
        }
        notifyIssue(viewType);
        return null;
    }

    /**
     * Builds a message with the media-type keys of every registered map and of the active ones
     * only, then always throws a RuntimeException.
     */
    private void notifyIssue(int viewType) {
        StringBuilder sb = new StringBuilder();
        sb.append("Looking for viewType: ").append(viewType);
        sb.append(" ");
        sb.append("Supported View Types: ");
        for (Map.Entry<ViewTypeMap, AdapterState> item : adapters.getTypeViewStateMap().entrySet()) {
            sb.append(computeKeysRepresentation(item.getKey())).append(",");
        }
        sb.append(" ");
        sb.append("Active View Types: ");
        for (Map.Entry<ViewTypeMap, AdapterState> item : adapters.getTypeViewStateMap().entrySet()) {
            if (item.getValue().isActive) {
                sb.append(computeKeysRepresentation(item.getKey())).append(",");
            }
        }
        throw new RuntimeException(sb.toString());
    }

    private String computeKeysRepresentation(ViewTypeMap kv) {
        return kv.mTypeMap.keySet().toString();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        for (AdapterState state : adapters.getAdaptersStateList()) {
            state.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (AdapterState state : adapters.getAdaptersStateList()) {
            state.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public final int getItemViewType(int localPosition) {
        for (AdapterState state : adapters.getAdaptersStateList()) {
            if (state.isActive) {
                int localItemCount = state.adapter.getItemCount();
                if (localPosition < localItemCount) {
                    return state.adapter.getItemViewType(localPosition);
                }
                localPosition -= localItemCount;
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int localPosition) {
        // Same position walk as getItemViewType; the holder is bound only if its view type belongs
        // to the adapter that owns the position, otherwise it is left unbound.
        for (AdapterState state : adapters.getAdaptersStateList()) {
            if (!state.isActive) {
                continue;
            }
            int localItemCount = state.adapter.getItemCount();
            if (localPosition >= localItemCount) {
                localPosition -= localItemCount;
                continue;
            }
            ViewTypeMap localViewMap = state.adapter.getViewTypeMap();
            if (localViewMap.containsViewType(holder.getItemViewType())) {
                state.adapter.onBindViewHolder(holder, localPosition);
            }
            break;
        }
    }

    /**
     * Every registered MosaicMediaMetadataRVAdapter receives the value, active or not; no refresh
     * is triggered here.
     */
    public void setSpanCount(int spanCount) {
        List<AdapterState> adapters = this.adapters.getAdaptersStateList();
        for (AdapterState adapter : adapters) {
            if (adapter.adapter instanceof MosaicMediaMetadataRVAdapter) {
                MosaicMediaMetadataRVAdapter mAdapter = (MosaicMediaMetadataRVAdapter) adapter.adapter;
                mAdapter.setSpanCount(spanCount);
            }
        }
    }

    @Override
    public long getItemId(int localPosition) {
        // Walks the cached active list; adapters with no items are skipped, and a position past
        // all of them yields NO_ID.
        List<ViewTypeMappedAdapter> adapters = getAdapters();
        for (RecyclerView.Adapter adapter : adapters) {
            int localItemCount = adapter.getItemCount();
            if (localPosition < 0 || localItemCount <= 0) {
                continue;
            }
            if (localPosition < localItemCount) {
                return adapter.getItemId(localPosition);
            }
            localPosition -= localItemCount;
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public Section getItemSection(int localPosition) {
        // Same walk as getItemId; null comes back when the owning adapter is not a SectionItem or
        // the position is out of range.
        List<ViewTypeMappedAdapter> adapters = getAdapters();
        for (RecyclerView.Adapter adapter : adapters) {
            int localItemCount = adapter.getItemCount();
            if (localPosition < 0 || localItemCount <= 0) {
                continue;
            }
            if (localPosition < localItemCount) {
                Section result;
                if (adapter instanceof SectionItem) {
                    SectionItem sectionAdapter = (SectionItem) adapter;
                    result = sectionAdapter.getItemSection(localPosition);
                } else {
                    result = null;
                }
                return result;
            }
            localPosition -= localItemCount;
        }
        return null;
    }

    /**
     * Base for wrapped adapters: each must expose a ViewTypeMap whose view types do not overlap
     * those of the other wrapped adapters, because onCreateViewHolder takes the first match.
     */
    public static abstract class ViewTypeMappedAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {
        /**
         * @return the number of ViewTypes that the adapter handles.
         */
        public abstract int getViewTypeCount();

        public int INVALID_ID = -1;

        public abstract ViewTypeMap getViewTypeMap();

        /**
         * Return the view type of the item at position <code>position</code> for the purposes
         * of view recycling.
         *
         * @param position position to query
         * @return integer value identifying the type of the view needed to represent the item at
         *                 <code>position</code>.
         */
        @Override
        public abstract int getItemViewType(int position);
    }

    /**
     * Maps media type names to view type numbers; the given map is held by reference, and both
     * lookups scan its entries linearly.
     */
    public static class ViewTypeMap {
        private final Map<String, Integer> mTypeMap;

        public ViewTypeMap(Map<String, Integer> typeMap) {
            mTypeMap = typeMap;
        }

        public boolean containsViewType(int viewType) {
            for (Map.Entry<String, Integer> entry : mTypeMap.entrySet()) {
                // The Integer is unboxed, so this compares numbers, not object identity.
                if (entry.getValue() == viewType) {
                    return true;
                }
            }
            return false;
        }

        public boolean containsMediaType(String mediaType) {
            for (Map.Entry<String, Integer> entry : mTypeMap.entrySet()) {
                if (entry.getKey().equals(mediaType)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only onChanged is overridden; the other AdapterDataObserver callbacks keep their empty
     * defaults.
     */
    private class DataSetObserverWrapper extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    }

    private static class Adapters {
        private final ArrayList<AdapterState> adaptersStateList;
        private final Map<ViewTypeMap, AdapterState> mTypeViewStateMap;
        /**
         * Cached list of active adapters; null means stale, add and setActive reset it and
         * getAdapters rebuilds it lazily.
         */
        private ArrayList<ViewTypeMappedAdapter> active;

        public Adapters() {
            adaptersStateList = new ArrayList<>();
            mTypeViewStateMap = new HashMap<>();
        }

        private void add(ViewTypeMappedAdapter adapter) {
            AdapterState state = new AdapterState(adapter, true);
            // ViewTypeMap does not override equals or hashCode, so this map is keyed by the
            // identity of the instance returned now; a later call returning a new instance adds a
            // separate entry.
            mTypeViewStateMap.put(adapter.getViewTypeMap(), state);
            adaptersStateList.add(state);
            active = null;
        }

        private void setActive(RecyclerView.Adapter adapter, boolean active) {
            for (AdapterState astate: adaptersStateList) {
                // Only the first registered entry equal to the adapter is changed.
                if (astate.adapter.equals(adapter)) {
                    astate.isActive = active;
                    this.active = null;
                    break;
                }
            }
        }

        private boolean isActive(RecyclerView.Adapter adapter) {
            for (AdapterState astate: adaptersStateList) {
                if (astate.adapter.equals(adapter)) {
                    return astate.isActive;
                }
            }
            // An adapter that was never registered reports inactive.
            return false;
        }

        private List<ViewTypeMappedAdapter> getAdapters() {
            if (active == null) {
                active = new ArrayList<>();
                for (AdapterState state : adaptersStateList) {
                    if (state.isActive) {
                        active.add(state.adapter);
                    }
                }
            }

            // The cache itself is returned, so callers share it and must not modify it.
            return active;
        }

        private List<AdapterState> getAdaptersStateList() {
            return adaptersStateList;
        }

        public Map<ViewTypeMap, AdapterState> getTypeViewStateMap() {
            return mTypeViewStateMap;
        }
    }

    private static class AdapterState {
        private final ViewTypeMappedAdapter adapter;
        private boolean isActive;
        AdapterState(ViewTypeMappedAdapter adapter, boolean isActive) {
            this.adapter = adapter;
            this.isActive = isActive;
        }
    }
}
