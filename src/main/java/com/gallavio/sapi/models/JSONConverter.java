package com.gallavio.sapi.models;

import com.gallavio.sapi.models.media.Item;
import com.gallavio.sapi.models.media.MediaItemDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson set up for SAPI payloads: media items are read as Picture or Video by their mediatype.
 */
public class JSONConverter {

    public Gson getGsonConverter() {
        return new GsonBuilder()
                .registerTypeAdapter(Item.class, new MediaItemDeserializer())
                .create();
    }
}
