/*
 * Wraps another metadata info factory so that the details listed for an item also show when it was
 * posted to the family. getMetadataInfo first asks the wrapped factory for its entries.
 * putPostedToFamilyInfo then looks the item up by its "guid" column in the family items metadata
 * and, on a match, appends a localized posting-date entry. Either collaborator may be null:
 * without a base factory the list starts empty, and without family metadata nothing is appended.
 */
package com.gallavio.client.source;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

public class DigitalLifeItemInfoFactory implements MetadataItemInfoFactory {


    private MetadataItemInfoFactory baseTypedItemFactory;
    private FamilyItemsMetadata familyItemsMetadata;

    public DigitalLifeItemInfoFactory(MetadataItemInfoFactory baseTypedItemFactory,
            FamilyItemsMetadata familyItemsMetadata) {
        this.baseTypedItemFactory = baseTypedItemFactory;
        this.familyItemsMetadata = familyItemsMetadata;
    }

    /**
     * Get the additional information for the metadata item about this item
     *
     * @param item a metadata item
     * @param mediaType The mediaType of the item
     * @param localization
     * @return the list of MetadataInfo items
     */
    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String mediaType,
            Localization localization) {

        // get the base item
        List<MetadataInfo> results = null;
        if (baseTypedItemFactory != null) {
            results = baseTypedItemFactory.getMetadataInfo(item, mediaType, localization);
        }

        // A base factory that returns null is treated like an empty result, so the append step
        // always has a list to work on.
        if (results == null) {
            results = new ArrayList<MetadataInfo>();
        }

        // Return the updated metadata info with the post info
        return putPostedToFamilyInfo(results, item, localization);
    }

    private List<MetadataInfo> putPostedToFamilyInfo(List<MetadataInfo> metadataInfo, Tuple item,
            Localization localization) {

        if (familyItemsMetadata == null) {
            return metadataInfo;
        }
        // The item is expected to have a guid column. A guid that is undefined for this item skips
        // the family lookup and returns the list unchanged.
        int guidColIndex = item.getColIndexOrThrow("guid");
        String guid = item.getStringFieldOrNullIfUndefined(guidColIndex);
        if (guid != null) {

            Tuple familyItem = familyItemsMetadata.getItemWithGuid(guid);
            if (familyItem != null) {
                int postingDateColIndex =
                        familyItem.getColIndexOrThrow("posting_date");
                Long postingDate =
                        familyItem.getLongFieldOrNullIfUndefined(postingDateColIndex);
                // Appends to the list the base factory returned, so that list must accept
                // additions. The posting date is rendered through the localization's OS-style date
                // format under the "posted to family" label.
                metadataInfo.add(new MetadataInfo("posting_date",
                        localization.getLanguage("open_item_posted_to_family_label"),
                        localization.getDateFormattedLikeOSSettings(postingDate.longValue())));
            }
        }

        return metadataInfo;

    }
}
