/*
 * Gson deserializer that picks the concrete Item subclass from the "mediatype" field. The value
 * "picture" maps to Picture and "video" maps to Video, and any other value yields null instead of
 * an Item.
 */
package com.gallavio.sapi.models.media;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MediaItemDeserializer implements JsonDeserializer<Item> {

    @Override
    public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-object element makes getAsJsonObject throw, and a missing "mediatype" key makes
        // get return null so getAsString throws; the comparisons below are case-sensitive.
        String mediaItemType = json.getAsJsonObject().get("mediatype").getAsString();

        if (mediaItemType.equals("picture")) {
            return context.deserialize(json, Picture.class);
        } else if (mediaItemType.equals("video")) {
            return context.deserialize(json, Video.class);
        } else {
            return null;
        }
    }
}
