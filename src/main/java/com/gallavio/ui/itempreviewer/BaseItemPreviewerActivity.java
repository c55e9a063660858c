/*
 * Base activity for a full-screen item preview that shows or hides the system bars, the app
 * toolbar and the bottom toolbar together when the image is tapped. A tap sets new system UI flags
 * on the decor view. The decor view's visibility listener then reads the fullscreen flag back into
 * systemUiVisible and shows or hides both toolbars to match, so that field follows what the system
 * reports rather than what was last requested. Subclasses supply the layout and the current
 * fragment. A fragment that implements ShareMenuHandler is told when bottom-bar menus close, and
 * has an open share menu reopened after a configuration change.
 */
package com.gallavio.ui.itempreviewer;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.jazz.androidsync.R;

public abstract class BaseItemPreviewerActivity
        extends ScreenBasicFragmentActivity
        implements GallavioSubsamplingScaleImageView.OnSingleTapListener {

    /**
     * Found again on each options-menu creation. It is null before that, or when the layout has no
     * bottomtoolbar view.
     */
    @Nullable
    private ActionMenuView mBottomBarView;

    /**
     * Starts true because onCreate shows the system UI. Only the visibility listener changes it
     * afterwards, and toggleBarsVisibility reads it to pick the opposite state.
     */
    private boolean systemUiVisible = true;

    /**
     * Built and attached only the first time the bottom bar is found, so recreating the menu does
     * not register new callbacks.
     */
    @Nullable
    private MenuPresenter.Callback mBottomMenuStateListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Applies only layout flags, so the bars stay visible while content is laid out behind
        // them.
        showSystemUI();
        setupToolbars();
        setupSystemUiVisibilityListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs before the superclass call, so the bottom bar is looked up and its menu emptied
        // before the menu is built again.
        setupBottomBarMenu();
        return super.onCreateOptionsMenu(menu);
    }

    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        // These flags are applied only on Jelly Bean and later; older versions keep the default
        // system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    protected void setupToolbars() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Shows the up arrow; MediaItemPreviewActivity handles it as back navigation.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Nullable
    protected ActionMenuView getBottomBarMenuView() {
        return mBottomBarView;
    }

    private void setupSystemUiVisibilityListener() {
        // Toolbar visibility follows whatever the system reports, including changes that do not
        // come from a tap.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Example: after hideSystemUI the flags contain SYSTEM_UI_FLAG_FULLSCREEN,
                        // the AND is non-zero, and the field becomes false, so both toolbars hide.
                        // Below Jelly Bean the previous value is kept.
                        systemUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                    }
                    showToolbars(systemUiVisible);
                }
        );
    }

    private void showToolbars(boolean show) {
        // With no toolbar in the layout, both the action bar and the bottom toolbar are left as
        // they are.
        if (getSupportActionBar() == null) {
            return;
        }

        int newVisibility;
        if (show) {
            getSupportActionBar().show();
            newVisibility = View.VISIBLE;
        } else {
            getSupportActionBar().hide();
            newVisibility = View.GONE;
        }

        View rootToolbar = findViewById(R.id.bottomtoolbar);
        if (rootToolbar != null) {
            rootToolbar.setVisibility(newVisibility);
        }
    }

    /**
     * Only requests the change; systemUiVisible is updated later by the visibility listener.
     */
    private void toggleBarsVisibility() {
        if (systemUiVisible) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // FULLSCREEN and HIDE_NAVIGATION hide both bars. IMMERSIVE_STICKY keeps a touch from
            // clearing those flags; an edge swipe shows the bars only briefly.
            decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    @Override
    public void onSingleTap() {
        toggleBarsVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupToolbars();

        BasicFragment fragment = getCurrentFragment();
        // An open share menu is closed now and reopened 500 ms later. The reopen is posted through
        // the bottom bar, so if that bar was never found the menu stays closed.
        if (fragment instanceof ShareMenuHandler) {
            ShareMenuHandler shareHandler = (ShareMenuHandler) fragment;
            if (shareHandler.isShareMenuOpened()) {
                shareHandler.closeShareMenu();
                if (mBottomBarView != null) {
                    mBottomBarView.postDelayed(shareHandler::openShareMenu, 500);
                }
            }
        }
    }

    protected void setupBottomBarMenu() {
        mBottomBarView = findViewById(R.id.bottomtoolbar);
        if (mBottomBarView != null) {
            if (mBottomMenuStateListener == null) {
                mBottomMenuStateListener = new MenuPresenter.Callback() {
                    @Override
                    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                        // Passes the menu that closed to the current fragment so it can update its
                        // share-menu state.
                        BasicFragment fragment = getCurrentFragment();
                        if (fragment instanceof ShareMenuHandler) {
                            ShareMenuHandler shareMHandler = (ShareMenuHandler) fragment;
                            shareMHandler.setShareMenuClosedIfNeeded(menu);
                        }
                    }

                    @Override
                    public boolean onOpenSubMenu(MenuBuilder subMenu) {
                        // Returning false leaves submenu opening to the default handling.
                        return false;
                    }
                };
                mBottomBarView.setMenuCallbacks(mBottomMenuStateListener, null);
            }
            mBottomBarView.getMenu().clear();
        }
    }

    protected abstract BasicFragment getCurrentFragment();

    protected abstract int getLayoutId();

    /**
     * Lets the activity close and reopen a fragment's share menu across configuration changes, and
     * report bottom-bar menu closes to it.
     */
    public interface ShareMenuHandler {
        void openShareMenu();
        void closeShareMenu();
        boolean isShareMenuOpened();
        void setShareMenuClosedIfNeeded(Menu menu);
    }
}
