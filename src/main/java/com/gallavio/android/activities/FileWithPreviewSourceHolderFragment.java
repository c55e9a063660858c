/*
 * Shows a file with a preview: a title with the file name and a type icon picked from its
 * extension, an open button that plays the item, and an extra options menu. Remote play downloads
 * the file and then opens it.
 */
package com.gallavio.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

public class FileWithPreviewSourceHolderFragment extends PlayableItemSourceHolderFragment {

    @Override
    protected void playRemotely(ItemPlayer player, ItemLocation location) {
        // Player and location are ignored; the file is downloaded and then opened.
        downloadAndOpen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates this layout directly without calling the superclass onCreateView.
        View root = inflater.inflate(getLayoutId(), container, false);

        //add icon and display items name
        AppCompatTextView titleTV = root.findViewById(R.id.txtTitle);
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        // The name comes from this item's metadata tuple; its extension picks the icon drawable
        // from the customization.
        String mItemName = MediaMetadataUtils.getFilename(item);

        String extension = StringUtil.getFileExtension(mItemName);
        Controller controller = Controller.getInstance();
        int filePreviewIcon = (Integer) controller.getCustomization().getFilePreviewIcon(extension).getContent();
        Drawable fileTypeIcon = ResourcesCompat.getDrawable(getResources(), filePreviewIcon, null);

        titleTV.setText(mItemName);
        // The icon becomes the left compound drawable of the title.
        titleTV.setCompoundDrawablesWithIntrinsicBounds(fileTypeIcon, null, null, null);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated after the superclass call, so these items are added to those already in the
        // menu.
        inflater.inflate(R.menu.menu_singleitem_file_with_preview, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View btnOpen = view.findViewById(R.id.fileprev_btnopen);
        // Guarded because the layout may have no open button.
        if (btnOpen != null) {
            btnOpen.setOnClickListener(v -> onPlay());
        }
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_file_preview;
    }
}
