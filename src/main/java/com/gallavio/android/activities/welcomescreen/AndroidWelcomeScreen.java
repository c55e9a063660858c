/*
 * Builds the welcome activity: a handler chosen from the configuration fills a stub with its
 * sign-in controls, and a swipeable carousel with dot indicators fills the rest. Results from
 * screens the handler starts come back through onActivityResult to that same handler. When the
 * carousel reports a dark theme, the system bars turn translucent, status icons turn light, dots
 * turn white and a top shadow appears. Each page selection sends a swipe event to the monitor.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.controller.carousel.CarouselPagerAdapter;
import com.gallavio.android.controller.carousel.CarouselViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.platform.font.FontUtils;
import com.jazz.androidsync.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * The welcome screen with carousel view showing app features. It has three actions available:
 *
 * <ul>
 *     <li>register a new user</li>
 *     <li>login</li>
 *     <li>auto-login providing credentials</li>
 * </ul>
 *
 * The three actions are all based on the Welcome screen handler that provides a specific screen,
 * based on the configuration. The screen handler is responsible for handle a specific
 * behaviour for the actions mentioned above.
 */
public class AndroidWelcomeScreen extends ScreenBasicFragmentActivity implements WelcomeScreen {

    /**
     * Assigned once in onCreate and null until then.
     */
    private WelcomeScreenHandler welcomeScreenHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.actwelcomescreen);

        initializeHandler();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initCarouselView();
    }

    private void initializeHandler() {
        // The layout must be set on the stub before inflate, which replaces the stub with that
        // layout; a stub inflates only once, so this runs once per onCreate.
        welcomeScreenHandler = WelcomeScreenHandler.from(this);
        final ViewStub stub = (ViewStub) findViewById(R.id.welcome_screen_controls_stub);
        stub.setLayoutResource(welcomeScreenHandler.getLayoutResourceId());
        final View inflated = stub.inflate();
        // The handler gets the inflated root so it can find its own buttons and wire their
        // listeners.
        welcomeScreenHandler.handleView(inflated);
    }

    private void initCarouselView() {
        CarouselViewController carouselViewController = new CarouselViewController(
                getApplicationContext());
        ViewPager carouselView = (ViewPager) findViewById(R.id.carousel_view);
        CarouselPagerAdapter adapter = new CarouselPagerAdapter(this, carouselViewController);
        carouselView.setAdapter(adapter);
        // Added rather than set, so it sits alongside any other listeners on the pager.
        carouselView.addOnPageChangeListener(new MonitorNotifierListener());

        DotsIndicator dotsIndicator = (DotsIndicator) findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(carouselView);

        // Only the dark theme recolors the bars and dots; otherwise the layout's defaults stay.
        if (carouselViewController.isDarkTheme()) {
            forceDarkStatusBar();
            dotsIndicator.setPointsColor(Color.WHITE);
        }

        View topShadow = findViewById(R.id.welcome_screen_top_shadow);
        if (carouselViewController.isDarkTheme()) {
            topShadow.setVisibility(View.VISIBLE);
        }
    }

    private void forceDarkStatusBar() {
        // These flags are applied only from Lollipop on; older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // set transparent status and navigation bars
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            clearLightStatusBar(window.getDecorView());
        }
    }

    public static void clearLightStatusBar(@NonNull View view) {
        // The light-status-bar flag exists from Marshmallow on. Reading the current flags first
        // and clearing just that bit keeps every other visibility flag, and the status icons then
        // draw light over the dark content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guards against a result that arrives before onCreate has chosen a handler.
        if (welcomeScreenHandler != null) {
            welcomeScreenHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // force the desired font for the toolbar title
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs after onCreate has made the toolbar the action bar, so its title is already there
        // to style.
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WELCOME_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    private static class MonitorNotifierListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Fires once for each page that becomes selected; scroll steps and state changes send
            // nothing.
            Controller.getInstance().getMonitor().sendEvent(
                    MonitorReporterUtils.Event.WELCOME_SCREEN_SWIPE.toString());
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
