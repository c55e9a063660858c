/*
 * File browser specialised for choosing files to upload. It supplies an
 * AndroidFileSelectiveUploadViewController through the base factory and adds select-all,
 * select-none and upload items to the options menu. Each time the menu is prepared,
 * onPrepareOptionsMenu reads the controller's state to decide which items are visible.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidFileSelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.jazz.androidsync.R;

public class AndroidFileSelectiveUploadView extends AndroidFileBrowserView
                                            implements SelectiveUploadView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both menu resources are inflated into the same menu; which items show is decided in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The cast holds as long as createFileBrowserViewController returns this type, as the
        // override below does.
        AndroidFileSelectiveUploadViewController controller =
                      (AndroidFileSelectiveUploadViewController)getFileBrowserViewController();

        //
        // Configure selectall item
        //
        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        if(selectAll != null) {
            // Select all and select none exclude each other: when selection is available,
            // isSelectAllVisible chooses one of them; when it is not, both stay hidden.
            selectAll.setVisible(controller.isSelectAllAvailable() &&
                                 controller.isSelectAllVisible()
                                );
        }

        //
        // Configure selectnone item
        //
        MenuItem selectNone = menu.findItem(R.id.menuid_multiselect_selectnone);
        if(selectNone != null) {
            selectNone.setVisible(controller.isSelectAllAvailable() &&
                                  !controller.isSelectAllVisible()
                                 );
        }

        //
        // Configure the upload action button
        //
        MenuItem uploadAction = menu.findItem(R.id.menuid_selectiveupload_upload);
        if(uploadAction != null) {
            // Upload is shown only when at least one item is selected; for example, a count of 0
            // hides it and 3 shows it.
            uploadAction.setVisible(controller.getSelectedItemsCount() ==0?false:true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileSelectiveUploadViewController(this, controller);
    }

    /**
     * Get the selective upload view controller
     * 
     * @return {@link SelectiveUploadViewController} 
     */
    @Override
    public SelectiveUploadViewController getController() {
        // The same controller instance as getFileBrowserViewController, returned under the
        // SelectiveUploadView contract.
        return (AndroidFileSelectiveUploadViewController)getFileBrowserViewController();
    }
}
