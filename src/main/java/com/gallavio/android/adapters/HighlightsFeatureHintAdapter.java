/*
 * Shows feature hints as cards in a RecyclerView and exposes a single view type under a string
 * key, so that MultipleRVAdapterWrapper can merge this adapter with others. Each hint carries its
 * image, texts and a Runnable. Binding copies these into a cached holder and wires both the card
 * and its button to that Runnable. setItems replaces the whole list and redraws it, and
 * getHintById searches the current list by feature type.
 */
package com.gallavio.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.jazz.androidsync.R;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighlightsFeatureHintAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter {

    /**
     * This fixed integer is returned for every position; the static map pairs it with the string
     * key handed out through getViewTypeMap.
     */
    public static final int FEATURE_HINT_VIEW_TYPE = 99823;
    private static final String FEATURE_HINT_VIEW_TYPE_STRING = "featureHint_viewType";
    private static final Map<String, Integer> VIEW_TYPE_MAP = new HashMap<>();

    static {
        VIEW_TYPE_MAP.put(FEATURE_HINT_VIEW_TYPE_STRING, FEATURE_HINT_VIEW_TYPE);
    }

    /**
     * The caller's list is kept as is and read again on every count, bind and id lookup.
     */
    private List<FeatureHint> items;

    public HighlightsFeatureHintAdapter(final List<FeatureHint> items) {
        this.items = items;
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    public void setItems(final List<FeatureHint> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is not consulted because there is only one layout; attachToRoot false leaves
        // adding the view to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_highlights_feature_hint, parent, false);
        return new HighlightsFeatureHintViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        HighlightsFeatureHintViewHolder gv = (HighlightsFeatureHintViewHolder) holder;
        FeatureHint item = items.get(position);
        // Records on the holder which feature it currently shows; getType reads it back.
        gv.setType(item.getFeatureId());
        // The card and its button run the same action, and the lambda captures this position's
        // item, so rebinding the holder replaces both listeners.
        gv.itemView.setOnClickListener(view -> item.getAction().run());
        gv.btn.setText(item.getButtonText());
        gv.btn.setOnClickListener(view -> item.getAction().run());
        gv.description.setText(item.getDescription());
        gv.title.setText(item.getTitle());
        gv.img.setImageResource(item.getImageID());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the hash of the description, so hints with equal descriptions share an id, and
        // a null description throws a NullPointerException.
        return items.get(i).description.hashCode();
    }

    /**
     * Iterates the list in order when subscribed and emits the first hint whose feature type
     * equals featureId. It completes empty when no hint matches or the list is empty.
     */
    public Maybe<FeatureHint> getHintById(final NotificationTriggerFactory.Type featureId) {
        return Observable.fromIterable(items)
                .filter(item -> item.getFeatureId().equals(featureId))
                .firstElement();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return FEATURE_HINT_VIEW_TYPE;
    }

    /**
     * Holds one hint's display data and tap action. featureId has no setter and action is final,
     * so both stay as constructed, while the image, title, description and button text can be
     * changed later.
     */
    public static class FeatureHint {

        private NotificationTriggerFactory.Type featureId;
        private int imageID;
        private String title;
        private String description;

        private final Runnable action;


        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String buttonText;

        public FeatureHint(final NotificationTriggerFactory.Type featureId,
                           final int imageID,
                           final String title, final String description, final String buttonText, final Runnable action
        ) {
            this.featureId = featureId;
            this.imageID = imageID;
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.action = action;
        }

        public NotificationTriggerFactory.Type getFeatureId() {
            return featureId;
        }


        public int getImageID() {
            return imageID;
        }

        public void setImageID(final int imageID) {
            this.imageID = imageID;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public Runnable getAction() {
            return action;
        }
    }

    /**
     * Looks up the card's child views by id once for each inflated layout, so that binding does
     * not search the view tree again; type is filled in during binding, not here.
     */
    public static class HighlightsFeatureHintViewHolder extends RecyclerView.ViewHolder {


        private TextView title;
        private TextView description;
        private NotificationTriggerFactory.Type type;
        private TextView btn;
        private ImageView img;

        public HighlightsFeatureHintViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_feature_hint_title);
            description = itemView.findViewById(R.id.txt_feature_hint_description);
            btn = itemView.findViewById(R.id.btn_feature_hint_enable);
            img = itemView.findViewById(R.id.img_feature_hint_img);
        }

        public NotificationTriggerFactory.Type getType() {
            return type;
        }

        public void setType(NotificationTriggerFactory.Type type) {
            this.type = type;
        }
    }

}
