/*
 * Lists configuration page entries as rows, each showing the entry's icon and text and forwarding
 * clicks to the entry's own listener. Each row is inflated from one layout and filled by position
 * from a read-only view of the list given at construction.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.controller.ConfigurationPageEntry;
import com.jazz.androidsync.R;

import java.util.Collections;
import java.util.List;

public class ConfigurationPageEntryAdapter extends RecyclerView.Adapter<ConfigurationPageEntryAdapter.ConfigurationPageViewHolder> {

    private final List<ConfigurationPageEntry> mPageEntries;

    public ConfigurationPageEntryAdapter(List<ConfigurationPageEntry> pageEntries) {
        // The list is wrapped, not copied, so later changes made through the caller's list still
        // appear here.
        mPageEntries = Collections.unmodifiableList(pageEntries);
    }

    @Override
    public ConfigurationPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout params are set by hand: full width, height to fit
        // content.
        View view = View.inflate(parent.getContext(), R.layout.lay_configuration_page_entry, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new ConfigurationPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConfigurationPageViewHolder holder, int position) {
        ConfigurationPageEntry entry = mPageEntries.get(position);

        // A null icon makes the switch throw a NullPointerException.
        holder.setIconResource(getIconResource(entry.getIcon()));
        holder.setText(entry.getText());
        holder.setOnClickListener(entry.getViewClickListener());
    }

    private int getIconResource(ConfigurationPageEntry.Icon icon) {

        // Each Icon constant maps to one drawable; any constant not listed falls through to the
        // settings icon.
        switch (icon) {
            case contacts: {
                return R.drawable.contact;
            }
            case about: {
                return R.drawable.info;
            }
            case help: {
                return R.drawable.help;
            }
            case settings: {
                return R.drawable.settings;
            }
            case app_list: {
                return R.drawable.app_list;
            }
            case call_log: {
                return R.drawable.call_log;
            }
            case sms: {
                return R.drawable.sms;
            }
            case privacy: {
                return R.drawable.configuration_privacy;
            }
        }

        //should never get here...
        return R.drawable.settings;
    }

    @Override
    public int getItemCount() {
        return mPageEntries.size();
    }

    public static class ConfigurationPageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mIconView;
        private final TextView mTextView;

        public ConfigurationPageViewHolder(View itemView) {
            super(itemView);

            mIconView = (ImageView) itemView.findViewById(R.id.configuration_page_entry_icon);
            mTextView = (TextView) itemView.findViewById(R.id.configuration_page_entry_text);
        }

        public void setIconResource(int icon) {
            mIconView.setImageResource(icon);
            mIconView.invalidate();
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }
}
