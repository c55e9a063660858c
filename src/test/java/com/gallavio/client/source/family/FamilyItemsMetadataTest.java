/*
 * Checks the family items metadata store on a Robolectric database named family_test.db. The
 * platform environment is initialized before the metadata object is created. The post helper fills
 * a new tuple with guid, media type, owner and a fixed posting date, adds it, and returns its key
 * by looking the guid up again. The test then queries media type by key and ownership by owner
 * name, and checks that an unknown guid and a deleted item both give null.
 */
package com.gallavio.client.source.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The family plugin's queries over its metadata table: by guid, owner and media type.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyItemsMetadataTest {

    private FamilyItemsMetadata metadata;

    @Before
    public void setUp() {
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance())
                .init(RuntimeEnvironment.getApplication(), "family_test.db");
        metadata = new FamilyItemsMetadata();
    }

    private Long post(String guid, String mediaType, String owner) {
        Tuple item = metadata.createEmptyTuple();
        item.setField(item.getColIndexOrThrow("guid"), guid);
        item.setField(item.getColIndexOrThrow("media_type"), mediaType);
        item.setField(item.getColIndexOrThrow("owner"), owner);
        // A fixed posting date in milliseconds, the same for every posted item.
        item.setField(item.getColIndexOrThrow("posting_date"), 1500000000000L);
        // addItem must report success before the item is read back by its guid.
        assertTrue(metadata.addItem(item));
        return (Long) metadata.getItemWithGuid(guid).getKey();
    }

    @Test
    public void findsPostedItemsByGuidOwnerAndMediaType() {
        Long picture = post("g1", "picture", "anna");
        Long video = post("g2", "video", "bob");

        assertEquals("video", FamilyItemsMetadata.getItemMediaType(video, metadata.getMetadataTable()));
        assertEquals("picture", FamilyItemsMetadata.getItemMediaType(picture, metadata.getMetadataTable()));
        assertTrue(metadata.isOwnedBy(picture, "anna"));
        assertFalse(metadata.isOwnedBy(video, "anna"));
        assertNull(metadata.getItemWithGuid("unknown"));

        assertTrue(metadata.deleteItem(video));
        assertNull(metadata.getItemWithGuid("g2"));
        // After the delete the media type lookup by key also gives null, not a stale value.
        assertNull(FamilyItemsMetadata.getItemMediaType(video, metadata.getMetadataTable()));
    }
}
