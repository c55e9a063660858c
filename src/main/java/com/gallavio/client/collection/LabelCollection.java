/*
 * A Collection backed by the items of one label, fetched through the label SAPI manager.
 * setLabelGuid must be called exactly once before load. load fetches the label's basic info, sorts
 * the items by label type and reports failures as an Error result instead of throwing. The
 * position-based accessors index into the sorted item list, so they need a successful load first,
 * while getItemsCount returns 0 until then. Full item metadata is fetched on each getMetadataItem
 * call, and for a shared label the guid is passed as well.
 */
package com.gallavio.client.collection;

import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Collections;

import javax.inject.Inject;

public class LabelCollection implements Collection {

    private static final String TAG_LOG = "LabelCollection";

    /**
     * Null until setLabelGuid runs. Once it is non-null, any further call to setLabelGuid is
     * rejected.
     */
    private String labelGuid = null;

    private LabelBasicInfo labelBasicInfo;

    private final ILabelSapiManager labelSapiManager;

    private boolean isSharedLabel = false;

    @Inject
    public LabelCollection(ILabelSapiManager labelSapiManager) {
        this.labelSapiManager = labelSapiManager;
    }

    public void setLabelGuid(String labelGuid, boolean isSharedLabel) throws Exception {
        if (StringUtil.isNullOrEmpty(labelGuid)) {
            throw new IllegalArgumentException("argument 'labelGuid' cannot be null or empty");
        }
        // A second call throws even when it passes the same guid.
        if (this.labelGuid != null){
            throw new Exception("setLabelGuid method can be called only once");
        }
        this.labelGuid = labelGuid;
        this.isSharedLabel = isSharedLabel;
    }

    public String getLabelGuid() {
        return labelGuid;
    }

    @Override
    public LoadCollectionResult load() throws Exception {
        if (StringUtil.isNullOrEmpty(labelGuid)) {
            throw new Exception("Cannot call 'load' without a valid Label guid: call setlabelGuid");
        }
        try {
            // If this call throws, any previously loaded info stays in place and the Error result
            // is returned.
            labelBasicInfo = labelSapiManager.getLabelsBasicInfo(labelGuid, isSharedLabel);
            // Sorts in place the list that getItems returns, so every later position lookup sees
            // the sorted order.
            sortItems();
            return new LoadCollectionResult();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error loading the label items", e);
            }
            return new LoadCollectionResult(
                LoadCollectionResult.Status.Error,
                "label_collection_load_error"
            );
        }
    }

    private void sortItems() {
        try {
            if (labelBasicInfo.getLabelType().equals("gallery")) {
                // Gallery labels sort by ascending creation date. When a date is missing or two
                // dates are equal, the higher sapi id comes first, so for ids 5 and 9 the
                // comparison returns positive and 9 goes before 5.
                Collections.sort(labelBasicInfo.getItems(), (metadataBasicInfo1, t1) -> {
                    if (metadataBasicInfo1.getCreationDate() != null && t1.getCreationDate() != null) {
                        int val = metadataBasicInfo1.getCreationDate().compareTo(t1.getCreationDate());
                        if (val != 0)
                            return val;
                    }
                    return new Long(t1.getMetadataId().getSapiId()).compareTo(metadataBasicInfo1.getMetadataId().getSapiId());
                });
            } else if (labelBasicInfo.getLabelType().equals("docs")) {
                // Docs labels sort newest modification date first. Missing or equal dates fall
                // back to descending sapi id, as in galleries.
                Collections.sort(labelBasicInfo.getItems(), (metadataBasicInfo1, t1) -> {
                    if (t1.getModificationDate() != null && metadataBasicInfo1.getModificationDate() != null) {
                        int val = t1.getModificationDate().compareTo( metadataBasicInfo1.getModificationDate());
                        if (val != 0)
                            return val;
                    }
                    return new Long(t1.getMetadataId().getSapiId()).compareTo(metadataBasicInfo1.getMetadataId().getSapiId());
                });
            }

        } catch (Exception e) {
            // Any failure, such as a null label type, leaves the items in the order they were
            // received.
            Log.error(TAG_LOG, () -> "Error sorting the collection: no sort will be applied", e);
        }
    }

    @Override
    public int getItemsCount() {
        if (labelBasicInfo == null) {
            // not yet loaded
            return 0;
        }
        return labelBasicInfo.getItems().size();
    }

    @Override
    public MetadataId getMetadataId(int position) {
        // Throws if load has not succeeded or if position is out of range.
        return labelBasicInfo.getItems().get(position).getMetadataId();
    }

    @Override
    public ViewTypes.ViewType getItemViewType(int position) {
        return labelBasicInfo.getItems().get(position).getViewType();
    }

    @Override
    public double getItemAspectRatio(int position) {
        return labelBasicInfo.getItems().get(position).getAspectRatio();
    }

    @Override
    public MetadataItem getMetadataItem(int position) {
        JSONObject ds = null;
        if (isSharedLabel) {
            ds = labelSapiManager.getItemMetadata(getMetadataId(position).getSapiId(),
                    JSONMetadataItem.JSON_METADATA_FIELDS, labelGuid);
        } else {
            ds = labelSapiManager.getItemMetadata(getMetadataId(position).getSapiId(),
                    JSONMetadataItem.JSON_METADATA_FIELDS);
        }
        // A null response gives a null item, which the downloader treats as nothing to save.
        if (ds != null) {
            return MetadataItemFactory.fromJSON(ds);
        }
        return null;
    }

    @Override
    public String getSmallThumbnailUrl(int position) {
        return labelBasicInfo.getItems().get(position).getSmallThumbUrl();
    }

    @Override
    public String getBigThumbnailUrl(int position) {
        return labelBasicInfo.getItems().get(position).getBigThumbUrl();
    }

    @Override
    public String getMetadataOwnerId(int position) {
        return labelBasicInfo.getItems().get(position).getOwnerId();
    }
}
