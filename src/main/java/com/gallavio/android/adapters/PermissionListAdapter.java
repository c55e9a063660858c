/*
 * Adapts a list of permission entries to rows. Each row shows an icon and one text line built from
 * the permission's name and description, with a bold StyleSpan applied through StringUtil.
 * PermissionInfo is an immutable value made of an image resource id, a name and a description.
 */
package com.gallavio.android.adapters;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.List;

public class PermissionListAdapter extends BaseAdapter {

    private List<PermissionInfo> permissionInfos;

    public PermissionListAdapter(final List<PermissionInfo> permissionInfos) {
        this.permissionInfos = permissionInfos;
    }

    @Override
    public int getCount() {
        return permissionInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return permissionInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view parameter is not reused; every row is inflated anew.
        View toBind = createView(viewGroup);
        return bound(toBind, permissionInfos.get(i));
    }

    private View createView(final ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.single_permission_layout, viewGroup, false);
    }

    private View bound(View view, PermissionInfo permissionInfo) {
        TextView txtDescr = view.findViewById(R.id.permission_description);
        ImageView img = view.findViewById(R.id.permission_image);

        // Name and description are joined by one space. For example, name "Camera" and description
        // "to take photos" give "Camera to take photos". A null part becomes the text "null"
        // through string concatenation.
        String src = permissionInfo.getName() + " " + permissionInfo.getDescription();
        StyleSpan ss = new StyleSpan(Typeface.BOLD);
        // setTextWithSpan receives the full text, the name and the bold span, and its result is
        // set as the row text.
        SpannableStringBuilder text = StringUtil.setTextWithSpan(src, permissionInfo.getName(), ss);
        txtDescr.setText(text);
        img.setImageResource(permissionInfo.getImageId());

        return view;
    }

    public static class PermissionInfo {
        private int imageId;
        private String name;
        private String description;

        public PermissionInfo(final int imageId, final String name, final String description) {
            this.imageId = imageId;
            this.name = name;
            this.description = description;
        }

        public int getImageId() {
            return imageId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
