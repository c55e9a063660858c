package com.gallavio.android.activities;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;

/**
 * A scroll listener to update the section view on scrolling
 */
public class SectionViewUpdater implements View.OnTouchListener, AbsListView.OnScrollListener {

    private final TextView  sectionView;
    private final SectionedAdapter adapter;
    private SectionItem.Section currentSection;

    private boolean isScrolling = false;
    private int     previousViewType = -1;

    private int     fastScrollState = -1;
    private int     STATE_DRAGGING;
    private Object  mFastScroller;
    private Field   stateField = null;
    private AbsListView list;
    private boolean hiddenFromOntouch;
    private int lastScrollState = SCROLL_STATE_IDLE;

    /**
     * Creates SectionViewUpdater
     * @param sectionView: Component containing section name
     * @param adapter: Adapter providing the section of each item
     */
    public SectionViewUpdater(TextView sectionView, SectionedAdapter adapter){
        this.sectionView = sectionView;
        this.adapter = adapter;
    }

    /**
     * Initializes using reflection fast scroller to be able to track when
     * it is being used or released.
     * An implicit assumption on the fast scroller implementation is that
     * the one used by the view is a vertical one.
     */
    protected void setupForReflection(AbsListView view) {
        // AbsListView keeps its fast scroller under a different field name from Lollipop on, so
        // the name is picked by SDK level. If no field has that name, the lookup fails and is only
        // logged.
        String viewFieldName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "mFastScroll" : "mFastScroller";
        try {
            Field f = AbsListView.class.getDeclaredField(viewFieldName);
            f.setAccessible(true);
            mFastScroller = f.get(view);

            // STATE_DRAGGING is read from the scroller instance, not hardcoded. If this lookup
            // fails, stateField stays null, fastScrollState stays -1 and STATE_DRAGGING stays 0,
            // so the dragging check in onScrollStateChanged never matches.
            f = mFastScroller.getClass().getDeclaredField("STATE_DRAGGING");
            f.setAccessible(true);
            STATE_DRAGGING = f.getInt(mFastScroller);

            stateField = mFastScroller.getClass().getDeclaredField("mState");
            stateField.setAccessible(true);
            fastScrollState = stateField.getInt(mFastScroller);
        } catch (NoSuchFieldException nsfe) {
            ThrowableExtension.printStackTrace(nsfe);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     *  onScrollStateChanged callback of the ListView used to set scroll state.
     *  While on scroll state, the section view should be displayed on top of the item view.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(list != view){
            setupForReflection(view);
        }
        
        // Kept for onTouch, which must not hide the section view while a fling is still moving the
        // list.
        lastScrollState = scrollState;
        int firstVisibleItem = view.getFirstVisiblePosition();
        // The old value lets the view be refreshed only when the scrolling flag actually flips.
        boolean oldIsScrolling = isScrolling;

        // Refreshed before the checks below so the dragging test sees the thumb's current state.
        updateFastScrollState();

        switch (scrollState) {
        case SCROLL_STATE_FLING:
        case SCROLL_STATE_TOUCH_SCROLL:
            isScrolling = true;
            break;
        case SCROLL_STATE_IDLE:
            isScrolling = false;
            break;
        }

        // onTouch sets this flag on ACTION_UP/CANCEL. The next state change clears it, and a stale
        // dragging state cannot show the section view again.
        if (hiddenFromOntouch) {
            // Reset the hidden state, allowing to prepare the section view for subsequent flagging.
            hiddenFromOntouch = false;
            
        } else {
            if (fastScrollState == STATE_DRAGGING) {
                // Fast scrolling from thumb, have the section view to be shown.
                isScrolling = true;
            }
        }

        if (oldIsScrolling != isScrolling) {
            updateView(firstVisibleItem);
        }

        /*
         * Work around for older Android (APIs 8 and Gingerbread), where fast scroller is not used when 
         * scroller bar is used, invalidating API 11 fast scroller state.
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            if(isScrolling && (scrollState == SCROLL_STATE_FLING)){

                // Example: with 50 items and 8 visible (positions 42 to 49), the list is at its
                // end when the first visible position is 50 - 8 = 42. At either end the fling
                // cannot move the list, so the section view is hidden.
                if(firstVisibleItem == 0 || view.getFirstVisiblePosition() == (view.getCount() - countVisibleItems(view))){
                    //There is no higher list to scroll after 1st element or no lower list to scroll if last element.
                    isScrolling = false;
                    updateView(firstVisibleItem);
                }
            }
        }
    }

    
    /**
     * @param view
     * @return Number of items visible, most probably one more than the number of items fully displayed.
     */
    private int countVisibleItems(AbsListView view) {
        // Example: first 10 and last 17 gives 8. Partly shown rows are counted too.
        return view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
    }

    /**
     *  onScroll callback of the ListView used in order to know what is the highest visible item
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(list != view){
            setupForReflection(view);
        }
        
        updateFastScrollState();

        // previousViewType starts at -1, so the first onScroll always refreshes the view.
        if (adapter.getItemViewType(firstVisibleItem) != previousViewType) {
            // on View type change we need to find out section for new type
            previousViewType = adapter.getItemViewType(firstVisibleItem);
            updateView(firstVisibleItem);

        } else {

            if (isScrolling) {
                updateView(firstVisibleItem);
            }
        }
    }

    /**
     * Updates the section view with the section corresponding to the item referred by the index 
     * @param position of the visible list top item to be represented by section view.
     */
    private void updateView(int position) {
        // Visibility is applied on every call. The text changes only when the section differs.
        setSectionViewVisible(isScrolling);

        if (isScrolling) {
            SectionItem.Section itemSection = adapter.getItemSection(position);

            if (isNewSection(itemSection)) {
                currentSection = itemSection;
                if (sectionView!= null && currentSection != null) {
                    // toUpperCase() with no argument uses the default locale.
                    sectionView.setText(currentSection.toString().toUpperCase());
                }
            }
        }
    }

    /**
     * Shows or hides the section view according to visible
     * @param visible, when true the section view is shown, otherwise it is hidden.
     */
    private void setSectionViewVisible(boolean visible) {
        sectionView.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * @param section
     * @return True when section is undefined or it doesn't match the current section.
     */
    private boolean isNewSection(SectionItem.Section section) {
        // With no current section, any value counts as new, including null. That is why setText is
        // guarded against null. A null section while one is shown keeps the old text.
        if (currentSection == null) {
            return true;
        } else if (section == null) {
            return false;
        } else {
            return !section.equals(currentSection);
        }
    }

    /**
     * onTouch callback of the ListView is used to hide the previously displayed selection 
     * to notify to the user that new selected items are going to be summarized under a new section.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

       if ((event.getAction() == MotionEvent.ACTION_UP)
               || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
           // Lifting the finger does not end a fling. The label stays until onScrollStateChanged
           // reports IDLE.
           if(lastScrollState == SCROLL_STATE_FLING) {
               // Wait till the motion is over. Section is being updated.
               return false;
           }
           isScrolling = false;
           setSectionViewVisible(false);
           this.hiddenFromOntouch = true;
       }
       
        // Returning false leaves the event to the list, so normal scrolling still works.
        return false;
    }
    
    protected void updateFastScrollState(){
        try {
            // stateField is null until reflection setup succeeds. Until then fastScrollState keeps
            // its last value.
            if(stateField != null) {
                fastScrollState = stateField.getInt(mFastScroller);
            }
        } catch (IllegalAccessException e){
            ThrowableExtension.printStackTrace(e);
        }
    }
}
