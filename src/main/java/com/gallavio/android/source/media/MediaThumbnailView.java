/*
 * Builds a media thumbnail cell. This abstract base inflates a subclass-chosen layout, then stacks
 * a full state layer, a selection overlay and a check mark on top of it. Three border drawables
 * are loaded once into static fields that every instance shares. They are swapped onto the
 * container background as selection and highlight change, with the swaps posted to the UI thread.
 * BindDrawableTask is reused per view holder when possible; it loads the plain border in its run
 * method and posts it back to the UI thread. buildView must run before the selection and highlight
 * setters, because they use the views it creates.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.adapter.BaseASyncCursorRVAdapter;
import com.gallavio.android.widget.statelayer.BaseStateLayer;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.Bus;
import com.jazz.androidsync.R;

/**
 * Media item images view element
 */
public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    protected final static int RESOURCE_UNDEFINED = -1;

    /**
     * Static, so every thumbnail shares one instance of each border; initDrawableIfNeeded fills
     * them lazily on the first buildView.
     */
    private static Drawable mCommonThumbborderHightlighted;
    private static Drawable mCommonThumbborderSelected;
    private static Drawable mCommonThumbborder;

    private View mSelectedOverlay;
    private ImageView mSelectedCheckMark;

    /**
     * Each field is loaded only while still null, so the first thumbnail built pays for the
     * resource lookups and later ones reuse the same objects.
     */
    private void initDrawableIfNeeded(Context context) {
        if (mCommonThumbborderHightlighted == null) {
            mCommonThumbborderHightlighted = context.getResources().getDrawable(R.drawable.common_thumbborder_highlighted);
        }

        if (mCommonThumbborderSelected == null) {
            mCommonThumbborderSelected = context.getResources().getDrawable(R.drawable.common_thumbborder_selected);
        }

        if (mCommonThumbborder == null) {
            mCommonThumbborder = context.getResources().getDrawable(R.drawable.common_thumbborder);
        }
    }

    /**
     * Its background carries the current border, and it parents the state layer, overlay and check
     * mark.
     */
    protected FrameLayout thumbContainer;

    public MediaThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public MediaThumbnailView withMarksDisabled() {
        setMarksEnabled(false);
        return this;
    }

    @Override
    protected ImageView buildView(Activity activity) {
        // The shared borders must exist before any selection or highlight call swaps the container
        // background.
        initDrawableIfNeeded(this.activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        // With attachToRoot true, inflate returns the root it was given, so thumbContainer is this
        // view itself with the layout's content added as children.
        thumbContainer = (FrameLayout)inflater.inflate(getLayoutResourceId(), this, true);

        // Inflated without attaching so the container's layout params apply; the explicit addView
        // calls below then fix the stacking order.
        mSelectedCheckMark = (ImageView) inflater.inflate(R.layout.vwthumbnailselectedcheckmark, thumbContainer,false);
        mSelectedOverlay = inflater.inflate(getSelectedOverlayLayout(), thumbContainer, false);

        //Set states layer to create a entry point to proccess upload state
        BaseStateLayer layer = statesLayerManager.createFullStateLayer(activity);
        layer.removeScaling();

        // Later children draw on top: the state layer lowest, then the selection overlay, then the
        // check mark above everything.
        thumbContainer.addView(layer);
        thumbContainer.addView(mSelectedOverlay);
        thumbContainer.addView(mSelectedCheckMark);

        // The id must name a view inside getLayoutResourceId's layout, or findViewById returns
        // null.
        return (ImageView)findViewById(getThumbnailImageResourceId());
    }

    protected abstract int getLayoutResourceId();

    protected abstract int getThumbnailImageResourceId();

    protected abstract int getThumbnailFixedImageResourceId();

    /**
     * Subclasses may override to supply another overlay; it is inflated once per buildView.
     */
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlay;
    }

    @Override
    public BindDrawableTask bindDrawableAsync(BaseASyncCursorRVAdapter.MediaThumbnailViewHolder holder) {
        // A recyclable holder keeps its existing task, so one task object serves the row across
        // rebinds; otherwise a new task is made for this view.
        BindDrawableTask task = holder.getBindDrawableTask();
        if (holder.isRecyclable() && task != null) {
            return task;
        }
        return new BindDrawableTask(getContext());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // By default the width spec is used for both axes, so a 120px EXACTLY width yields a
        // 120x120 cell.
        int[] dimensions = assignMeasuredDimensions(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(dimensions[0], dimensions[1]);
    }

    /**
     * Override to return different specs; element 0 is width and element 1 is height.
     */
    protected  int[] assignMeasuredDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        //noinspection SuspiciousNameCombination
        return new int[]{widthMeasureSpec, widthMeasureSpec};
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken token) {
        super.setItemMetadata(item, token);

        // Marks are recomputed for the newly bound item after the base class has stored it.
        updateMarks();
    }

    @Override
    public void setItemSelected(final boolean isSelected) {
        // Posted so callers on any thread can toggle selection; the view changes happen on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaThumbnailView.super.setItemSelected(isSelected);

                Drawable drawable = isSelected ? mCommonThumbborderSelected : mCommonThumbborder;
                AndroidUtils.setBackgroundDrawable(thumbContainer, drawable);
                setSelectedViewVisibility(isSelected);

                // The cast requires the border resources to inflate as GradientDrawable shapes;
                // any other drawable type would throw ClassCastException here.
                GradientDrawable simpleDrawable = (GradientDrawable) thumbContainer.getBackground();
                updateDrawable(thumbContainer, simpleDrawable);
            }
        });
    }

    private void setSelectedViewVisibility(boolean isSelected) {
        // GONE rather than INVISIBLE, so hidden views take no part in layout.
        int visibility = isSelected ? VISIBLE : GONE;

        mSelectedOverlay.setVisibility(visibility);
        mSelectedCheckMark.setVisibility(visibility);
    }

    /**
     * Loads a fresh plain border in run, posts it to the UI thread, then subscribes to the shared
     * Bus; equality is by the thumbnail view the task was created for.
     */
    public class BindDrawableTask implements Runnable {
        private GradientDrawable mDrawable;
        private Context mContext;
        private Bus mBus;
        private ThumbnailView mThumbnailView;

        public BindDrawableTask(Context context) {
            this.mContext = context;
            mBus = Bus.getInstance();

            // Captured at construction so equals can compare tasks by the view they belong to.
            mThumbnailView = (ThumbnailView) getThumbnailView();
        }

        @Override
        public void run() {
            // A fresh load on each run rather than the shared static border; the cast requires a
            // GradientDrawable shape.
            mDrawable = (GradientDrawable) mContext.getResources().getDrawable(
                    R.drawable.common_thumbborder);

            setDrawableIntoUIThread();
            registerListeners(mBus);
        }


        @UiThread
        private void setDrawableIntoUIThread() {
            // The background is set on the UI thread because view changes are made there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDrawable(thumbContainer, mDrawable);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            // True when the other task captured the same thumbnail view object this task's view
            // returns now, so two tasks for one view compare equal.
            return o instanceof BindDrawableTask
                    && ((BindDrawableTask) o).mThumbnailView == getThumbnailView();
        }

    }

    private void updateDrawable(View target, GradientDrawable drawable) {
        AndroidUtils.setBackgroundDrawable(target, drawable);
    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Selection outranks highlight: highlighted and selected gives the selected
                // border, neither gives the plain one, and highlighted alone gives the highlight
                // border.
                if(highlighted && !isItemSelected()) {
                    AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborderHightlighted);
                } else {
                    if (isItemSelected()) {
                        AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborderSelected);
                    } else {
                        AndroidUtils.setBackgroundDrawable(thumbContainer, mCommonThumbborder);
                    }
                }

                GradientDrawable simpleShape = (GradientDrawable) thumbContainer.getBackground();
                updateDrawable(thumbContainer, simpleShape);
            }
        });
    }

    /**
     * Before Ice Cream Sandwich the text is trimmed by hand to three lines; later versions use the
     * built-in end ellipsis.
     */
    protected void addEllipsizeIfNeeded(final TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removed first so it fires once; the setText below triggers another layout
                    // pass that would otherwise run it again.
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 3) {
                        // getLineEnd(2) is the end offset of the third line; if it ends at 90, the
                        // first 87 characters are kept plus "...", so the length stays 90.
                        int endOfLastLine = textView.getLayout().getLineEnd(2);
                        String newText = textView.getText().subSequence(0, endOfLastLine - 3) + "...";
                        textView.setText(newText);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
