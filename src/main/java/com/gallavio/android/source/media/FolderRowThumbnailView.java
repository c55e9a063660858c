package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;
import com.jazz.androidsync.R;

/**
 * A thumbnail view that displays a folder in a row layout.
 */
public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private Folder folder;
    private TextView lblName;
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;

    public FolderRowThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * Inflates the row layout and keeps its child views. The returned icon is the image view
     * handed back to the base class.
     */
    @Override
    protected ImageView buildView(Activity activity) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);

        lblName = (TextView) view.findViewById(R.id.folderrowthumbnail_name);
        vwIcon = (ImageView) view.findViewById(R.id.folderrowthumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.rowlayout_overlay_highlighted);

        addView(view);

        // Installs the normal touch listener at build time, so the row responds to touches before
        // setViewEnabled is ever called.
        super.setOnTouchListener(new ThumbnailTouchListener());

        return vwIcon;
    }
    
    /**
     * Highlights this folder
     *
     * @param highlighted whether this folder should appear as highlighted or not
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // While the item is selected, the highlight overlay is left as it is. The change is posted
        // to the UI thread, so this may be called from any thread.
        if (!isItemSelected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Sets the enabled state of the view.
     *
     * @param enabled true to set the view to enabled, false for disabled
     */
    @Override
    public void setViewEnabled(boolean enabled) {
        // 0xFF is fully opaque and 0x7F (127 of 255) is about half transparent, which dims a
        // disabled icon.
        vwIcon.setAlpha(enabled ? 0xFF : 0x7F);
        lblName.setTextColor(super.getResources().getColor(enabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));

        // A disabled view swaps in a DisabledTouchListener. Each call creates a new listener.
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    /**
     * Set a folder object.
     * <p>
     * The view will be populated with the folder's data.
     *
     * @param folder The folder
     */
    @Override
    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder shows an empty name and the plain folder icon. The null is stored, so
        // getFolder then returns null.
        String name = (folder != null ? folder.getName() : "");
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
    }

    /**
     * Get the folder
     *
     * @return the folder object
     */
    @Override
    public Folder getFolder() {
        return folder;
    }

    /**
     * Thumbnails for folders are not supported in this implementation.
     *
     * @param id
     * @return null bitmap
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }
}
