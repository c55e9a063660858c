/*
 * Base Android view filter that picks the drawable shown for a filter's empty-content view, chosen
 * by filter ID. Subclasses wrap a typed filter value, and anything unmatched falls back to the
 * source's placeholder icon from the customization.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;

public class AndroidViewFilter<T> extends ViewFilter<T> {

    private static final String TAG_LOG = AndroidViewFilter.class.getSimpleName();

    /**
     * Maps service names to their settings icons. Lookup is by exact key, so only these four
     * lowercase names match.
     */
    private static final HashMap<String, Integer> sServiceImages = new HashMap<String, Integer>();
    private static final String FILTER_TYPE_VIDEO = "video";

    static {
        sServiceImages.put("facebook", R.drawable.ic_servicesettings_facebook);
        sServiceImages.put("dropbox", R.drawable.ic_servicesettings_dropbox);
        sServiceImages.put("gmail", R.drawable.ic_servicesettings_gmail);
        sServiceImages.put("instagram", R.drawable.ic_servicesettings_instagram);
    }

    public AndroidViewFilter(T filter) {
        super(filter);
    }

    /**
     * The placeholder is read before the switch, so customization and plugin must already be set
     * even for IDs that never use it.
     */
    @Override
    protected int getResourceById(ID id) {

        int placeHolderResId = (Integer)customization
                .getSourcePlaceHolderIcon(plugin.getId()).getContent();

        int iconResId;
        switch (id){
            case FAVORITE:
                // Set the text and icon in case of favorite view
                iconResId = R.drawable.search_nocontent_favorite;
                break;
            case SERVICE:
                // Set the text and icon in case of service view
                iconResId = getServiceImage(((Service)filter).getServiceName());
                break;
            case SHARED:
                // Set the text and icon in case of shared view
                iconResId = R.drawable.search_nocontent_shared;
                break;
            case MEDIA_TYPE:
                // Only a filter value equal to the string "video" gets the video icon; every other
                // media type uses the placeholder.
                if (FILTER_TYPE_VIDEO.equals(filter)) {
                    iconResId = R.drawable.search_nocontent_video;
                } else {
                    iconResId = placeHolderResId;
                }
                break;
            default:
                iconResId = placeHolderResId;
        }
        return iconResId;
    }

    /**
     * An unknown service name returns the transparent colour resource instead of an icon, so the
     * view shows nothing rather than failing.
     */
    private static int getServiceImage(String service) {
        Integer serviceImage = sServiceImages.get(service);
        if( serviceImage == null){
            Log.info(TAG_LOG, () -> "service image not found, returning transparent");
            return R.color.transparent;
        }
        return serviceImage;
    }

}
