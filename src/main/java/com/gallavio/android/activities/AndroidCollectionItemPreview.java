/*
 * Abstract activity that pages through one collection's items, chosen by collection id and start
 * position passed as intent extras. onCreate inflates the subclass layout, installs the toolbar as
 * the action bar with an up arrow, finds the pager and attaches an adapter. Leaving by back or up
 * hands the last shown position to the caller as RESULT_POSITION. Subclass layouts must contain
 * the toolbar and viewpager ids.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gallavio.android.activities.adapter.CollectionViewPagerAdapter;
import com.gallavio.android.activities.view.CollectionItemPreviewViewPager;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.ui.Screen;
import com.jazz.androidsync.R;

public abstract class AndroidCollectionItemPreview extends ScreenBasicFragmentActivity
   implements Screen {
   /**
    * Keys read from the launching intent's extras; a missing key reads as 0 from the Bundle
    * getters.
    */
   public static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
   public static String EXTRA_PARAM_COLLECTION_POSITION = "EXTRA_PARAM_COLLECTION_POSITION";

   private CollectionItemPreviewViewPager pager;

   @Override
   protected void onCreate (@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The content view must be set before the setup calls, which look up views by id.
      setContentView(getLayoutId());
      setupToolbars();
      setupViewPager();

      refreshAdapter();
   }

   @Override
   public void onConfigurationChanged (Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Re-installs the toolbar as the action bar after a configuration change handled by the
      // activity itself.
      setupToolbars();
   }

   protected abstract int getLayoutId ();

   private void setupViewPager () {
      pager = (CollectionItemPreviewViewPager) findViewById(R.id.viewpager);
   }

   private Collection getCollection () {
      return CollectionProvider.getCollection(getCollectionId());
   }

   private Long getCollectionId () {
      return getIntent().getExtras().getLong(EXTRA_PARAM_COLLECTION_ID);
   }

   private int getPosition () {
      return getIntent().getExtras().getInt(EXTRA_PARAM_COLLECTION_POSITION);
   }

   private void refreshAdapter () {
      runOnUiThread(this::onAdapterRefresh);
   }

   private void onAdapterRefresh () {
      final Collection collection = getCollection();
      // An unknown collection id leaves the pager without an adapter, so nothing is shown.
      if (collection == null) {
         return;
      }

      CollectionViewPagerAdapter adapter =
         new CollectionViewPagerAdapter(this, getSupportFragmentManager(), collection, getCollectionId());

      pager.setAdapter(adapter);
      // Set after the adapter is attached so the starting position applies to the new pages.
      pager.setCurrentItem(getPosition());
   }

   @Override
   public void onBackPressed () {
      //register result
      if (pager != null) {
         int currentPosition = pager.getCurrentItem();
         // A result is registered only for a non-negative position; otherwise the caller gets the
         // activity's default result.
         if (currentPosition >= 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESULT_POSITION", currentPosition);
            setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
         }
      }

      super.onBackPressed();
   }

   private void setupToolbars () {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      final ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
   }

   @Override
   public Activity getUiScreen () {
      return this;
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         // Up is routed through onBackPressed so it also returns the current position.
         onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }
}
