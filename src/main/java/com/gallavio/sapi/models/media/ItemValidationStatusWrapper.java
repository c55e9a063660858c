/*
 * Keeps a list of validation statuses under "items". It can be built from a list, such as statuses
 * created from ids alone, or filled by Gson.
 */
package com.gallavio.sapi.models.media;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemValidationStatusWrapper {

    @SerializedName("items")
    private List<ItemValidationStatus> itemsStatus;

    public ItemValidationStatusWrapper(List<ItemValidationStatus> itemsStatus) {
        this.itemsStatus = itemsStatus;
    }

    public List<ItemValidationStatus> getItemsStatus() {
        return itemsStatus;
    }
}
