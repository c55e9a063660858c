/*
 * Lists the children of the current folder in the view's list and turns a row click into a file
 * selection. The children are read only in reloadListView and kept in one list that both the
 * adapter and the click handler index, so a row's position always names the file shown.
 * refreshListView redraws the rows from that same list without reading the disk again, as when
 * only the selection changed.
 */
package com.gallavio.android.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android file browser: lists the children of the current folder in the view's list, one row for
 * each, selected files shown activated. A click on a row opens the folder or selects the file.
 */
public class AndroidFileBrowserViewController extends FileBrowserViewController
        implements AdapterView.OnItemClickListener {

    private final AndroidFileBrowserView view;
    private final FileListAdapter listAdapter = new FileListAdapter();

    /**
     * Empty until the first reload, so the adapter shows no rows and no click can reach a file.
     */
    private List<File> children = new ArrayList<>();

    public AndroidFileBrowserViewController(AndroidFileBrowserView view, Controller controller) {
        super(view, controller);
        this.view = view;
    }

    @Override
    protected List<File> getCurrentParentFolderChildren() {
        return children;
    }

    @Override
    protected void reloadListView() {
        // Replaced before notifying, so the adapter counts and draws the new children.
        children = computeCurrentParentFolderChildren();
        view.setListAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshListView() {
        // Names and selection marks are redrawn; the list itself is unchanged.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Position indexes the list the adapter drew, e.g. the third row gives children.get(2).
        onFileSelected(children.get(position));
    }

    private class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public File getItem(int position) {
            return children.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id: the position serves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; the activated_1 layout's root is a TextView, so the cast
            // holds for new rows too.
            TextView row = (TextView) convertView;
            if (row == null) {
                row = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_activated_1, parent, false);
            }
            File file = getItem(position);
            row.setText(computeFileName(file));
            // The activated state is what marks a selected file in this layout.
            row.setActivated(isFileSelected(file));
            return row;
        }
    }
}
