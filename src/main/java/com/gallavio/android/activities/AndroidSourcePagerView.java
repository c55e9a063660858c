/*
 * Hosts a ViewPager whose pages come from a source pager view controller and binds it to the
 * activity's shared TabLayout. onCreate builds the controller from the plugin id in the fragment
 * arguments, and onCreateView then uses that controller for the adapter and the initial page. The
 * adapter asks the controller to create each page and hands every instantiated page back to it.
 * The TabLayout is attached while this fragment is visible and detached when it is hidden or its
 * view is destroyed. Page changes go to the controller and are reported to monitoring, and a
 * report that cannot be sent yet is deferred until a page is created.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerInterface;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.AbstractSourcePagerViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourcePagerViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.client.ui.view.TabbedView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

/**
 * Implements an Android Screen to show the content of a pager source.
 */
public class AndroidSourcePagerView extends BasicFragment implements SourcePagerView, TabbedView {
    
    private static final String TAG_LOG = "AndroidSourcePagerView";

    /**
     * Identifier used in the reporting to indicate the source tab screen.
     */
    protected static final String SOURCE_SCREEN = "SourceScreen";
    /**
     * Identifier used in the reporting to indicate the sets tab screen.
     */
    private static final String SETS_SCREEN = "SetsScreen";    
    
    // For convenience we keep a reference to the SourcePagerViewController
    // here so that we don't have to cast it everytime we use it
    protected AbstractSourcePagerViewController sourcePagerViewController;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager mViewPager;
    /**
     * Last page position reported to monitoring; it starts at 0, which getReportActivityName maps
     * to the source screen.
     */
    private int pagerState = 0;
    /**
     * Set when reportSessionToMonitor found no tab view to report through; getItem sends the
     * report once a page exists and then clears the flag.
     */
    private boolean missedReport = false;
    private TabLayout mTabLayout;
    /**
     * The one listener this fragment has added to the shared TabLayout, or null, so that detaching
     * removes exactly that listener.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView needs it for the initial item; if the plugin id
        // argument is missing, the controller receives a null plugin.
        sourcePagerViewController = createSourcePagerViewController(getRefreshablePluginFromArguments(), 
                        Controller.getInstance());

        // Enables onCreateOptionsMenu so the cast route button is added; media discovery is
        // started on the platform cast controller.
        setHasOptionsMenu(true);
        ((CastControllerInterface) PlatformFactory.getCastController()).startMediaDiscovery();
    }

    /**
     * Creates the view controller that will handle the interaction between
     * this view and the source plugin. You can override this method if you
     * need to use a custom view controller. By default it initializes a
     * SourcePagerViewController.
     *
     * @param sourcePlugin the plugin that is used for this view
     * @param controller the application controller
     * @return the view controller to be used with this view
     */
    protected AbstractSourcePagerViewController createSourcePagerViewController(RefreshablePlugin sourcePlugin, 
                    Controller controller) {
        return new SourcePagerViewController(sourcePlugin, controller);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The cast item's action provider gets the Chromecast controller's route selector so that
        // it lists matching routes.
        inflater.inflate(R.menu.menu_sourcepagerview, menu);
        ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item_chromecast)))
                .setRouteSelector(ChromecastController.getInstance().getmMediaRouteSelector());

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The TabLayout belongs to the activity, so only the visible fragment keeps it bound to
        // its own pager.
        if(!hidden) {
            attachToTabLayout();
        } else {
            detachFromTabLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the tab listener before the view goes away; the TabLayout reference itself is
        // kept.
        detachFromTabLayout();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.frasourcepagerview, container, false);

        // Create the adapter that will return a fragment for each of the
        // sections of the pager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tablayout);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        // The initial item is set before the page listener is added, so this jump triggers no
        // onPageSelected and no report, and pagerState stays 0.
        mViewPager.setCurrentItem(sourcePagerViewController.getInitialItem());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sourcePagerViewController.onPageSelected(position);
                // Only real position changes are reported; see reportPageChangedIfNeeded.
                reportPageChangedIfNeeded(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        // A fragment created while hidden waits for onHiddenChanged(false) to bind the tabs.
        if(!isHidden()) {
            attachToTabLayout();
        }
        return rootView;
    }

    /**
     * Example: a swipe from page 0 to page 1 sets pagerState to 1 and sends one report; selecting
     * page 1 again sends nothing.
     */
    private void reportPageChangedIfNeeded(int position) {
        if(pagerState != position) {
            pagerState = position;
            reportSessionToMonitor();
        }
    }

    /**
     * Show tabLayout
     */
    protected void showTabs() {
        mTabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hide TabLayout
     */
    protected void hideTabs() {
        mTabLayout.setVisibility(View.GONE);
    }

    private void attachToTabLayout(){
        showTabs();
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Binds the tabs to the pager pages, with tab titles taken from the adapter's
        // getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        // Removes any listener added earlier before a new one is added, so repeated attaches never
        // stack listeners.
        detachFromTabLayout();
        mTabSelectedListener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the already selected tab scrolls the current page to its top.
                scrollToTop();
            }
        };
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
    }

    private void detachFromTabLayout() {
        // Guarded because onHiddenChanged or onDestroyView can run before a tab layout or listener
        // exists.
        if (mTabLayout != null && mTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
            mTabSelectedListener = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (sourcePagerViewController != null) {
            // The controller decides from the current page whether it handled the back press; with
            // no controller, false means not handled.
            return sourcePagerViewController.onBackPressed(mViewPager.getCurrentItem());
        }
        return false;
    }
    
    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        // Falls back to reading the arguments when the controller has not been created yet.
        return (sourcePagerViewController != null) ? sourcePagerViewController.getRefreshablePlugin() : 
            getRefreshablePluginFromArguments();
    }

    @Override
    public String getReportActivityName() {
        // Example: position 1 reports the sets screen; position 0 and any other value report the
        // source screen.
        switch (pagerState) {
            case 0: return SOURCE_SCREEN;
            case 1: return SETS_SCREEN;
            default: return  SOURCE_SCREEN;
        }
    }
    
    private RefreshablePlugin getRefreshablePluginFromArguments() {
        Bundle args = getArguments();

        // If the id is missing, the method logs the problem and returns null; otherwise the plugin
        // is looked up by id in the app's refreshable plugin manager.
        if (!args.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            return null;
        }
        int pluginId = args.getInt("REFRESHABLE_PLUGIN_ID_PARAM");

        RefreshablePlugin refreshablePlugin = AppInitializer.i(this.getActivity())
                .getRefreshablePluginManager().getRefreshablePlugin(pluginId);
        return refreshablePlugin;
    }

    private void runOnUIThread(Runnable runnable) {
        // Returns the nearest activity associated with this fragment
        // and calls runOnUiThread()
        if (getContainerActivity() != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public ThumbnailsGridView getAllTabView() {
        return (sourcePagerViewController != null) ? sourcePagerViewController.getAllTabView() : null;
    }

    @Override
    public ThumbnailsGridView getCurrentTabView() {
        // Returns null until both the controller and the pager exist.
        return (sourcePagerViewController != null &&
                mViewPager != null) ? sourcePagerViewController
                .getTabViewAt(mViewPager.getCurrentItem()) : null;
    }

    private Widget getCurrentWidget() {
        return (sourcePagerViewController != null &&
                mViewPager != null) ? sourcePagerViewController
                .getWidgetAt(mViewPager.getCurrentItem()) : null;
    }

    @Override
    public void setCurrentTab(int position) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    public void resume() {
        super.resume();
        handleResume();
    }

    @Override
    public void reportSessionToMonitor() {
        // Reports through the "all" tab view, not the current tab; if that view does not exist
        // yet, the report is marked as missed.
        ThumbnailsGridView currentTabView = getAllTabView();
        if (currentTabView != null) {
            currentTabView.reportSessionToMonitor();
        } else {
            missedReport = true;
        }
    }

    @Override
    public void scrollToTop() {
        Widget currentWidget = getCurrentWidget();
        // Widgets that do not implement Scrollable are left as they are.
        if(currentWidget instanceof Scrollable) {
            ((Scrollable) currentWidget).scrollToTop();
        }
    }

    @Override
    public void scrollToItem(long id) {
        Widget currentWidget = getCurrentWidget();
        if(currentWidget instanceof Scrollable) {
            ((Scrollable) currentWidget).scrollToItem(id);
        }
    }

    private void handleResume() {
        if(mViewPager != null && sourcePagerViewController != null) {
            // Lets the controller resume only the page that is on screen.
            sourcePagerViewController.resumeTabAtPosition(mViewPager.getCurrentItem());
        }
    }

    private void reportMissedReportIfNeeded() {
        if(missedReport) {
            reportSessionToMonitor();
            missedReport = false;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The controller decides what page goes at each position.
            if (sourcePagerViewController != null) {
                Fragment fragment = (Fragment) sourcePagerViewController
                        .createPageAtPosition(position);
                // The view is now created, we can send the report.
                reportMissedReportIfNeeded();
                // Keeps any arguments the page already has and only adds the flag to them.
                Bundle args;
                if (fragment.getArguments() != null) {
                    args = fragment.getArguments();
                } else {
                    args = new Bundle();
                }
                args.putBoolean("EXTRA_NOT_RETAIN_INSTANCE", true);
                fragment.setArguments(args);
                return fragment;
            } else {
                // getCount is 0 without a controller, so the pager should not ask for items in
                // that case.
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may return a fragment the FragmentManager already holds
            // instead of calling getItem, so registering here keeps the controller's page
            // references current for both new and reused fragments.
            Object fragment = super.instantiateItem(container, position);

            if (sourcePagerViewController != null) {
                sourcePagerViewController.setPageAtPosition(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return (sourcePagerViewController != null) ? sourcePagerViewController
                    .getItemsCount() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (sourcePagerViewController != null) ? sourcePagerViewController
                    .getPageTitleAtPosition(position) : null;
        }
    }


}
