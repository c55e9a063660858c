/*
 * Lists the media buckets found across several content URIs. It queries each URI for its bucket id
 * and name columns, merges the rows into a set, and drops rows whose name is null.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class AndroidBucketExtractor implements BucketExtractor {

    private Uri[] uris;
    private String bucketIdColumn;
    private String bucketNameColumn;
    private Context context;

    public AndroidBucketExtractor(Context context, Uri[] uris, String bucketIdColumn, String bucketNameColumn) {
        this.uris = uris;
        this.bucketIdColumn = bucketIdColumn;
        this.bucketNameColumn = bucketNameColumn;
        this.context = context;
    }

    @Override
    public Vector<WatchFolderBucket> extractBucketList() {
        Set<WatchFolderBucket> bucketSet = new HashSet<WatchFolderBucket>();

        for (Uri uri: uris) {
            // Prefixing DISTINCT to the first projection column asks the provider's query to drop
            // repeated id and name pairs within one URI. The set removes repeats across URIs only
            // as far as WatchFolderBucket's equality allows.
            String[] columns = new String[] {"DISTINCT " + bucketIdColumn, bucketNameColumn };

            Cursor query = context.getContentResolver().query(uri, columns, null, null, null);

            // A null cursor from the resolver simply skips that URI.
            if (query != null) {
                while (query.moveToNext()) {
                    String bucketName = query.getString(query.getColumnIndex(bucketNameColumn));
                    Integer bucketId  = query.getInt(query.getColumnIndex(bucketIdColumn));
                    if (bucketName != null) {
                        bucketSet.add(new WatchFolderBucket(bucketId, bucketName));
                    }
                }
                query.close();
            }
        }

        return new Vector<WatchFolderBucket>(bucketSet);
    }

}
