/*
 * Collection preview for file items: keeps the parent's pager and toolbar setup and supplies only
 * its screen id and layout.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

public class AndroidCollectionFileItemPreview
   extends AndroidCollectionItemPreview {
   @Override
   protected void onCreate (@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public Controller.ScreenID getScreenId () {
      return Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID;
   }

   @Override
   protected int getLayoutId () {
      return R.layout.actcollectionfileitem;
   }
}
