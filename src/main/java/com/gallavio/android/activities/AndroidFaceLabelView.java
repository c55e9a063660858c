/*
 * Adds a face-specific menu to a label-filtered source view. When the filtered label's origin is
 * FACE, it inflates the face menu and retitles its rename item. Choosing rename goes to
 * LabelActionsHandler, and the view uses a BasicSourceLabelFilteredViewController built from the
 * label's id.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.client.controller.BasicSourceLabelFilteredViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.SourceFilteredViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.jazz.androidsync.R;

public class AndroidFaceLabelView extends AndroidSourceFilteredView {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        addFaceMenu(menu, inflater);
        return true;
    }

    private void addFaceMenu(Menu menu, MenuInflater inflater) {
        Label label = getLabelFilter();

        // When there is no label filter, no face menu is added.
        if (label != null) {
            try {
                if (Labels.Origin.from(label.getOrigin()) == Labels.Origin.FACE) {
                    inflater.inflate(R.menu.menu_label_face, menu);
                    updateRenameText(menu);
                }
            } catch (Labels.Origin.InvalidOriginException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateRenameText(Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_label_rename);
        Localization localization = Controller.getInstance().getLocalization();
        // The rename item is expected to exist in menu_label_face. Without it, item would be null
        // here.
        item.setTitle(localization.getLanguage("label_view_menu_name_face"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_label_rename) {
            LabelActionsHandler.promptLabelNewNameAndRename(this, getLabelFilter(), refreshablePlugin);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected SourceFilteredViewController createViewController() {
        // getLabelFilter() must return a label at this point, since its id is read without a null
        // check.
        return new BasicSourceLabelFilteredViewController(controller, this, refreshablePlugin, getLabelFilter().getId());
    }
}
