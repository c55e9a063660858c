/*
 * Fragment that shows a folder listing, made of a path label, a list and an empty-state text,
 * driven by an AndroidFileBrowserViewController. The controller is created in onCreate through an
 * overridable factory and, because the instance is retained, survives activity re-creation.
 * onCreateView wires the list to the controller and then calls init. The controller fills the view
 * back through setPath, setEmptyViewText and setListAdapter, each of which can be called before
 * the views exist. Back presses are forwarded to the controller so it can consume them.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.FileBrowserView;
import com.jazz.androidsync.R;

import java.io.File;

/**
 * The file browser android fragment
 */
public class AndroidFileBrowserView extends BasicFragment implements FileBrowserView {

    private TextView pathTextView;
    private TextView emptyTextView;
    private ListView listView;
    private AndroidFileBrowserViewController fileBrowserViewController;
    private ListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the controller and adapter outlive activity re-creation and are attached to
        // the new views in onCreateView.
        setRetainInstance(true);
        fileBrowserViewController = createFileBrowserViewController(
            AppInitializer.i(getContainerActivity()).getController());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frafilebrowser, container, false);
        pathTextView = (TextView)view.findViewById(R.id.frafilebrowser_path);
        emptyTextView = (TextView)view.findViewById(R.id.frafilebrowser_emptyview);

        // configure the list with default adapter
        ListView listView = (ListView) view.findViewById(R.id.frafilebrowser_list);
        listView.setEmptyView(emptyTextView);
        listView.setOnItemClickListener(fileBrowserViewController);
        // Reuses any adapter set earlier, possibly before these views existed or on a previous
        // view instance.
        listView.setAdapter(listAdapter);

        //
        // Link it with its view
        //
        this.listView = listView;

        // Called only after the list and labels are in place, since the controller reports back
        // through this view's setters.
        fileBrowserViewController.init();
        return view;
    }

    /**
     * Subclasses override this to supply a specialised controller; it is called from onCreate.
     */
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileBrowserViewController(this, controller);
    }

    public AndroidFileBrowserViewController getFileBrowserViewController() {
        return fileBrowserViewController;
    }

    @Override
    public void setPath(String path) {
        if(pathTextView != null) {
            pathTextView.setText(path);
        }
    }

    @Override
    public void setEmptyViewText(String text) {
        if(emptyTextView != null) {
            emptyTextView.setText(text);
        }
    }

    @Override
    public File getCurrentFolder() {
        if(fileBrowserViewController != null) {
            return fileBrowserViewController.getCurrentFolder();
        } else {
            return null;
        }
    }

    /**
     * The adapter is stored so that onCreateView can attach it to a list built later.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        if(listView != null) {
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Handle the back key pressed
     */
    public boolean onBackPressed() {
        // Stays false when there is no controller, leaving the back press to the caller.
        boolean handled = false;
        if(fileBrowserViewController != null) {
            handled = fileBrowserViewController.onBackPressed();
        }
        return handled;
    }
}
