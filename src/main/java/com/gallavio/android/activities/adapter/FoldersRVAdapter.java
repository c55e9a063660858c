/*
 * Shows the rows of a cursor as folder views. Creating the views is delegated to a
 * FolderViewFactory, and binding to a FolderViewBinder, which receives a Tuple built from the
 * current row using the table's schema. The adapter has one view type, 21, registered under a
 * string key in a static map for the multi-adapter wrapper.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import java.util.HashMap;
import java.util.Map;

public class FoldersRVAdapter extends CursorRVAdapter<FoldersRVAdapter.FolderViewHolder> {

    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();

    private static final String FOLDER_VIEW_TYPE_STRING  = "folder_view";
    private static final int FOLDER_VIEW_TYPE = 21;

    private final TableSchema mTableSchema;
    private final FolderViewFactory mFolderViewFactory;
    private final FolderViewBinder  mFolderViewBinder;

    public FoldersRVAdapter(FolderViewFactory folderViewFactory, FolderViewBinder folderViewBinder, Table table) {
        // Starts with no cursor; onBindViewHolder dereferences mCursor, so rows can only be bound
        // once one has been set.
        super(null);
        mFolderViewFactory = folderViewFactory;
        mFolderViewBinder = folderViewBinder;
        // Only the schema is kept, and it is used to decode each row.
        mTableSchema = table.getSchema();
    }

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(FOLDER_VIEW_TYPE_STRING, FOLDER_VIEW_TYPE);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(mFolderViewFactory.createFolderView());
    }

    @Override
    public void onBindViewHolder(FolderViewHolder viewHolder, int position) {

        // The cursor must be moved before createTuple, which reads the cursor's current row.
        mCursor.moveToPosition(position);
        Tuple tuple = CursorQueryResult.createTuple(mCursor, mTableSchema);
        mFolderViewBinder.bindFolderView(viewHolder.getFolderView(), tuple);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap()
    {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }
    @Override
    public final int getItemViewType(int position) {
        return FOLDER_VIEW_TYPE;
    }

    /**
     * Requires each FolderView to be an Android View; getFolderView casts itemView back to
     * FolderView.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public FolderViewHolder(FolderView itemView) {
            super((View) itemView);
        }

        public FolderView getFolderView(){
            return (FolderView) itemView;
        }
    }
}
