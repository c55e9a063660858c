/*
 * Item is abstract, so each element of "items" is built by the deserializer that JSONConverter
 * registers for Item.
 */
package com.gallavio.sapi.models.blog;

import com.gallavio.sapi.models.media.Item;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlogPostPostItemsWrapper {

    @SerializedName("items")
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
