/*
 * Media variant of the collection preview that toggles an immersive full-screen mode on single
 * taps from the image view. A tap changes the decor view's system UI flags. The visibility
 * listener then reads the fullscreen bit back into systemUiVisible and shows or hides the action
 * bar to match, so the toolbar follows the system's actual state. The bottom toolbar is hidden
 * from the start.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ActionMenuView;
import android.view.View;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

public class AndroidCollectionMediaItemPreview
   extends AndroidCollectionItemPreview implements GallavioSubsamplingScaleImageView.OnSingleTapListener {
   /**
    * Tracks whether the status bar is shown. It is written only by the visibility listener and
    * read by toggleBarsVisibility to pick the next state.
    */
   private boolean systemUiVisible = true;
   private ActionMenuView mBottomBarView;

   @Override
   protected void onCreate (@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Applied after super.onCreate so the layout flags take effect on the inflated view from the
      // start.
      showSystemUI();
      setupBottomBar();
      setupSystemUiVisibilityListener();
   }

   private void setupBottomBar () {
      mBottomBarView = (ActionMenuView) findViewById(R.id.bottomtoolbar);
      mBottomBarView.setVisibility(View.GONE);

   }

   private void setupSystemUiVisibilityListener () {
      getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
         new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange (int visibility) {
               // Example: a visibility value with the FULLSCREEN bit set yields false, so the
               // action bar is hidden along with the system bars.
               if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                  systemUiVisible = true;
               } else {
                  systemUiVisible = false;
               }

               showToolbars(systemUiVisible);
            }
         });
   }

   private void showToolbars (boolean systemUiVisible) {
      //shows/hides the toolbar at the top of the screen depending on the ui visibility
      if (systemUiVisible) {
         getSupportActionBar().show();
      } else {
         getSupportActionBar().hide();
      }
   }

   private void toggleBarsVisibility () {
      if (systemUiVisible) {
         hideSystemUI();
      } else {
         showSystemUI();
      }
   }

   private void hideSystemUI () {
      // Hides both the status bar and the navigation bar; the layout flags keep content sized as
      // if the bars were absent, so it does not jump.
      getWindow().
         getDecorView().
         setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            //when the nav bar shows "appears" over the bottom of the screen
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
   }

   private void showSystemUI () {
      // Drops only the two hide flags and keeps the layout flags, so the bars reappear over the
      // content without resizing it.
      getWindow().
         getDecorView().
         setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
   }

   @Override
   public void onSingleTap () {
      toggleBarsVisibility();
   }

   @Override
   public Controller.ScreenID getScreenId () {
      return Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID;
   }

   @Override
   protected int getLayoutId () {
      return R.layout.actocollectionitempreview;
   }

}
