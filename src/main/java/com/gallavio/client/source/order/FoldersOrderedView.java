/*
 * Queries the folders table for folders under an optional parent, filtered by name text and by
 * device, sorted by type and then by most recent update. getFolders opens the table and does not
 * close it; close does that.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class FoldersOrderedView {
    private Table table = null;
    
    public FoldersOrderedView(Table foldersTable) {
        this.table = foldersTable;
    }

    public QueryResult getFolders(Folder parent, String filter, Device device)
            throws IOException {
        // Defaults setQuota to true, so folders of type 1 are kept alongside the device's own
        // folders.
        return getFolders(parent, filter, device, true);
    }
    
    /**
     * Each optional part adds its own condition, joined by AND, and one value to params. Example:
     * parent 7, filter "x", device "d1" and setQuota give "parent_id=? AND (name LIKE ? ) AND
     * ((device_name=?) OR (type=1))" with params "7", "%x%" and "d1". With no parts the selection
     * is empty and every row is returned.
     */
    public QueryResult getFolders(Folder parent, String filter, Device device, boolean setQuota)
            throws IOException {
        StringBuffer selection = new StringBuffer();
        Vector params = new Vector();

        if(parent!= null) {
            selection.append("parent_id");
            selection.append("=?");
            params.add(String.valueOf(parent.getId()));
        }
        /*
         * Optional filter by text
         */
        if(StringUtil.isNotNullNorEmpty(filter)) {
            if(selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("(");
            selection.append("name");
            selection.append(" LIKE ? )");
            params.add("%"+filter+"%");
        }

        /*
         * Optional filter by device
         */
        if(device != null && StringUtil.isNotNullNorEmpty(device.getDeviceId())) {
            if(selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("(");
            selection.append("(");
            selection.append("device_name");
            selection.append("=?)");
            params.add(device.getDeviceId());
            if(setQuota) {
                // With setQuota, rows of type 1 pass the device condition whatever their device
                // is.
                selection.append(" OR (");
                selection.append("type");
                selection.append("=");
                selection.append(1L);
                selection.append(")");
            }
            selection.append(")");
        }
        
        StringBuffer order = new StringBuffer("");
        // Sorts by type descending first, then by last update descending within each type.
        order.append("type").append(" DESC").append(", ")
                .append("last_update").append(" ").append(" DESC");

        String [] paramsArray = new String[params.size()];
        params.copyInto(paramsArray);
        table.open();
        return table.query(null, null, selection.toString(),
                paramsArray, null, null, null, order.toString(), null, true);
    }

    public void close() throws IOException {
        table.close();
    }

    public QueryResult getFolders(Folder parent, String filter)
            throws IOException {
        // Applies no device filter and, through the three-argument overload, sets setQuota to
        // true.
        return getFolders(parent, filter, null);
    }
}
