/*
 * Shows a service as an icon tile with its display name. The icon comes from a static map keyed by
 * service name. setService must follow buildView, since updateView writes into the views buildView
 * finds. Highlighting tints the container only while the item is not selected.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.services.Service;
import com.jazz.androidsync.R;

import java.util.HashMap;

public class ServiceThumbnailView extends MediaBaseThumbnailView{

    /**
     * Keyed by Service.getServiceName; any name not listed maps to -1 in getPlaceHolderResourceId.
     */
    private final static HashMap<String, Integer> serviceIcons = new java.util.HashMap<String, Integer >();
    private View container;

    static {
        serviceIcons.put("facebook", R.drawable.search_facebook);
        serviceIcons.put("dropbox", R.drawable.search_dropbox);
        serviceIcons.put("gmail", R.drawable.search_gmail);
        serviceIcons.put("instagram", R.drawable.search_instagram);
    }


    public ServiceThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected ImageView buildView(Activity activity) {
        final View inflatedView = getInflatedView();

        vwIcon = (ImageView) inflatedView.findViewById(R.id.imagetextthumbnail_icon);
        container = inflatedView.findViewById(R.id.imagetextthumbnail_container);
        serviceName = (TextView) inflatedView.findViewById(R.id.imagetextthumbnail_name);

        // Inflated with a null parent and then added here, so the layout root's own layout_
        // attributes are not applied.
        addView(inflatedView);

        // Touch handling for this tile is set here, after the inflated content is added.
        setOnTouchListener(new ThumbnailTouchListener());

        return vwIcon;
    }

    protected View getInflatedView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.vwimagetextthumbnail, null);
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Requires setService to have been called first; an unknown name returns -1.
        String _id = service.getServiceName();

        if (serviceIcons.containsKey(_id)) {
            return serviceIcons.get(_id);
        }
        return -1;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long originatingItemId) {
        // No provider bitmap exists for services; the tile relies on the placeholder icon.
        return null;
    }

    private ImageView vwIcon;
    private TextView serviceName;

    private  Service service;

    /**
     * The service must be non-null, because updateView reads its display name at once.
     */
    public void setService(Service service) {
        this.service = service;
        updateView();
    }

    private void updateView() {
        vwIcon.setImageResource(getPlaceHolderResourceId());
        serviceName.setText(getService().getDisplayName());
    }

    public Service getService() {
        return service;
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        // Checked on the calling thread before posting; a selected tile keeps its current
        // background.
        if (!isItemSelected()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Transparent clears any earlier highlight tint.
                    @ColorRes int resId = highlighted ? R.color.thumb_highlighted_overlay : R.color.transparent;
                    container.setBackgroundColor(ResourcesCompat.getColor(getResources(), resId, null));
                }
            });
        }
    }
}
