package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;
import com.jazz.androidsync.R;

/**
 * Grid variant of the folder thumbnail. It is square, and its name is truncated to fit. The child
 * views are protected so subclasses can reach them.
 */
public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private Folder folder;
    
    protected TextView lblName;
    protected ImageView vwIcon;
    protected FrameLayout vwHighlighted;

    public FolderThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected ImageView buildView(Activity activity) {
        // Inflates the grid layout and keeps its child views. The returned icon is the image view
        // handed back to the base class.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);

        lblName = (TextView) view.findViewById(R.id.folderthumbnail_name);
        vwIcon = (ImageView) view.findViewById(R.id.folderthumbnail_icon);
        vwHighlighted = (FrameLayout) view.findViewById(R.id.folderthumbnail_highlight);
        addView(view);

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
        lblName.setTextColor(super.getResources().getColor(enabled ? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));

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
        String name = (folder != null ? folder.getName() : "");
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
        // Runs after setText, so the truncation works on the new name.
        addEllipsizeIfNeeded(lblName);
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

    /**
     * Measures the view using the width spec for both dimensions, so the
     * view is as high as it is wide.
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent (ignored).
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice makes height follow width. For example, a 200px width gives
        // a 200x200 thumbnail.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Below android 4.0, truncates the TextView text to four lines by ending
     * the fourth line with '...'. Otherwise uses the built-in end ellipsize.
     *
     * @param textView the TextView to add the ellipsize.
     */
    private void addEllipsizeIfNeeded(final TextView textView) {
        // Below API 14 the text is trimmed by hand after layout, when line information is
        // available. From API 14 on, TextView's own end ellipsize is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so it runs only once. Otherwise the
                        // setText below would trigger another layout and trim again.
                        textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int line = 4;

                        int lineCount = textView.getLineCount();

                        if (lineCount > line) {
                            // getLineEnd(3) is the end index of the fourth line. Three characters
                            // are cut and "..." appended, so the length is unchanged. For example,
                            // an end of 120 keeps characters 0 to 116 plus "...". The result is a
                            // plain String, so any text styling is dropped.
                            int lineEndIndex = textView.getLayout().getLineEnd(line - 1);
                            String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                            textView.setText(text);
                        }
                    }
                });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }
}
