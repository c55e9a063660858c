/*
 * Reads and writes a label's cover, meaning a cover item id plus an optional rectangular boundary,
 * kept in the cover_id and cover_boundary columns of the labels table taken from Controller. The
 * boundary is stored as one comma-separated string of four numbers, upper-left x and y then
 * lower-right x and y, converted by getBoundaryFromString and getBoundaryAsString. Lookups and
 * updates both find the row through a query filter on the label id and use only its first match.
 * Query and update failures are logged and end in a null result or a skipped update instead of an
 * exception.
 */
package com.gallavio.dal;

import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.models.label.Boundary;
import com.gallavio.sapi.models.label.Cover;
import com.gallavio.sapi.models.label.Point;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CoverRepository implements ICoverRepository {

    /**
     * Lazily created singleton, built on the first getInstance call.
     */
    private static ICoverRepository inst;

    private String TAG_LOG = CoverRepository.class.getSimpleName();

    private final Table table;

    /**
     * Requires Controller to have its labels ready when getInstance is first called, because the
     * table is captured once here and reused for every later query.
     */
    private CoverRepository(){
        table = Controller.getInstance().getLabels().getTable();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building a repository.
     */
    public static ICoverRepository getInstance(){
        if(inst == null) {
            synchronized (CoverRepository.class) {
                if (inst == null){
                    inst = new CoverRepository();
                }
            }
        }

        return inst;
    }

    @Override
    public Cover getCover(long labelId){
        return getCoverFromTuple(getTuple(labelId));
    }

    /**
     * Returns null both for a missing row and for a row whose cover_id is undefined; a Cover with
     * a null boundary means an id is stored but no boundary is.
     */
    protected Cover getCoverFromTuple(Tuple tuple) {

        if (tuple == null) {
            return null;
        }

        Cover cover = null;

        int coverItemIdColIndex = tuple.getColIndexOrThrow("cover_id");
        Long coverItemId = (Long) tuple.getFieldOrNullIfUndefined(coverItemIdColIndex);

        if (coverItemId != null) {
            cover = new Cover();
            cover.setCoverItemId(coverItemId);

            String boundaryAsString = tuple.getStringFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow("cover_boundary"));
            Boundary boundary = getBoundaryFromString(boundaryAsString);
            cover.setBoundary(boundary);
        }

        return cover;
    }

    @Nullable
    private Boundary getBoundaryFromString(String boundaryAsString) {
        if (boundaryAsString == null) {
            return null;
        }
        // Expects four comma-separated numbers; for example "0.1,0.2,0.9,0.8" gives upper-left
        // (0.1, 0.2) and lower-right (0.9, 0.8).
        String[] boundaryAsStringCoords = StringUtil.split(boundaryAsString, ",");
                    Boundary boundary = new Boundary();
            Point upperleft = new Point(
                    Double.parseDouble(boundaryAsStringCoords[0]),
                    Double.parseDouble(boundaryAsStringCoords[1]));

            Point lowerright = new Point(
                    Double.parseDouble(boundaryAsStringCoords[2]),
                    Double.parseDouble(boundaryAsStringCoords[3]));

            boundary.setUpperleft(upperleft);
            boundary.setLowerright(lowerright);
            return boundary;
    }

    @Override
    public Cover getCover(Tuple tuple) {
        return getCoverFromTuple(tuple);
    }

    /**
     * Returns the first row matching labelId, or null when nothing matches or the query throws
     * IOException; the finally block closes the QueryResult on every path.
     */
    private Tuple getTuple(long labelId) {
        QueryResult res = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter(labelId);
            res = table.query(qf);
            Tuple tuple = res.hasMoreElements() ? res.nextElement() : null;
            if (tuple != null) {
                return tuple;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unable to retrieve label from table");
            }
        } catch (IOException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to get label with labelid"+ labelId, e);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return null;
    }

    @Override
    public void updateCover(long labelId, Cover cover){
        Tuple tuple = null;
        QueryResult res = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter(labelId);
            res = table.query(qf);
            tuple = res.hasMoreElements() ? res.nextElement() : null;

            if (tuple == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to retrieve label from table");
                }
                return;
            }

            // Both columns are overwritten, so a cover without a boundary writes null to
            // cover_boundary and clears any boundary stored before.
            tuple.setField(table.getColIndexOrThrow("cover_id"),
                    cover.getCoverItemId());
            tuple.setField(table.getColIndexOrThrow("cover_boundary"),
                            getBoundaryAsString(cover.getBoundary()));
            table.update(tuple);
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.error(TAG_LOG, "Unable to update label cover locally", e);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }

    @Nullable
    private String getBoundaryAsString(Boundary boundary) {
        if (boundary == null) {
            return null;
        }
        // Produces the inverse of getBoundaryFromString; a null point or coordinate makes toString
        // throw, which the catch turns into a null result.
        String resString = null;
        try {
            List<String> boundaryAsStringArray = Arrays.asList(
                    boundary.getUpperleft().getX().toString(),
                    boundary.getUpperleft().getY().toString(),
                    boundary.getLowerright().getX().toString(),
                    boundary.getLowerright().getY().toString());

            resString = StringUtil.join(boundaryAsStringArray, ",");
        } catch (Exception ex) {
            Log.error(TAG_LOG, "unable to convert boundary to string " + boundary, ex);
        }

        return resString;
    }
}
