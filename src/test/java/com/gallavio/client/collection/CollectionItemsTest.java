/*
 * Plain JUnit checks of the collection model. MetadataItemFactory turns server JSON into a
 * metadata item subclass chosen by mediatype; ViewTypes maps media type names to view types and
 * back; CollectionProvider keeps one registered collection at a time; and JSONMetadataId compares
 * ids by their server value.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CollectionItemsTest {

    @Test
    public void serverItemsGetTheMetadataItemOfTheirMediaType() throws Exception {
        // The exif values are given as strings and come back as strings.
        MetadataItem picture = MetadataItemFactory.fromJSON(new JSONObject(
                "{\"id\":\"7\",\"mediatype\":\"picture\",\"exif\":{\"model\":\"X1\",\"width\":\"4000\",\"height\":\"3000\"}}"));
        assertTrue(picture instanceof PictureMetadataItem);
        assertEquals("X1", ((PictureMetadataItem) picture).getExifDeviceModel());
        assertEquals("4000", ((PictureMetadataItem) picture).getExifWidth());

        MetadataItem video = MetadataItemFactory.fromJSON(new JSONObject(
                "{\"id\":\"8\",\"mediatype\":\"video\",\"metadata\":{\"duration\":\"42\"}}"));
        // The duration arrives as the string "42" and is read as the number 42.
        assertEquals(42, ((VideoMetadataItem) video).getVideoDuration());

        // A file mediatype yields a FileMetadataItem.
        assertTrue(MetadataItemFactory.fromJSON(new JSONObject("{\"id\":\"9\",\"mediatype\":\"file\"}"))
                instanceof FileMetadataItem);
    }

    @Test
    public void viewTypesMapBackToTheMediaTypeAndUnknownTypesShowAsFiles() {
        // Round trip: a name to its view type, its ordinal, and back to the name.
        assertEquals("video", ViewTypes.getMediaType(ViewTypes.getViewType("video").ordinal()));
        // A name with no view type of its own maps to FILE.
        assertEquals(ViewTypes.ViewType.FILE, ViewTypes.getViewType("other"));
    }

    @Test
    public void registeringACollectionDropsThePreviousOne() {
        Collection first = newCollection();
        Collection second = newCollection();
        // Each registration returns the id for looking the collection up again.
        long firstId = CollectionProvider.clearAndRegisterNewCollection(first);
        assertSame(first, CollectionProvider.getCollection(firstId));
        long secondId = CollectionProvider.clearAndRegisterNewCollection(second);
        assertSame(second, CollectionProvider.getCollection(secondId));
        // After the second registration the first id finds nothing.
        assertNull(CollectionProvider.getCollection(firstId));
    }

    /**
     * A dynamic proxy whose handler returns null for any call; the test compares only identity.
     */
    private static Collection newCollection() {
        return (Collection) Proxy.newProxyInstance(Collection.class.getClassLoader(),
                new Class[] { Collection.class }, (proxy, method, args) -> null);
    }

    @Test
    public void serverIdsOfTheSameItemAreEqual() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"12\"}");
        // Two ids built from the same JSON are equal.
        assertEquals(new JSONMetadataId(json), new JSONMetadataId(json));
        // The string id "12" is read as the long 12.
        assertEquals(12L, new JSONMetadataId(json).getSapiId());
    }
}
