/*
 * Shows the pic of the day full screen. onCreate builds a black frame holding one fit-centered
 * image view, then loads the bitmap off the UI thread and sets it on the main thread.
 * loadPicOfTheDay asks a new PicOfTheDayManager for the current pic and turns it into a bitmap
 * through MetadataThumbnailsProvider. When there is no pic, the screen closes itself; when loading
 * fails, the error is only logged and the black screen stays.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.activities.view.MetadataThumbnailsProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The pic of the day on the whole screen: its big thumbnail, from the server (or from the cache
 * when offline).
 */
public class AndroidPicOfTheDayPreviewScreen extends BasicFragmentBackActivity {

    private static final String TAG_LOG = AndroidPicOfTheDayPreviewScreen.class.getSimpleName();

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.layout_pic_of_the_day);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Maybe.fromCallable treats a null return as an empty result, so a null from
        // loadPicOfTheDay goes to the completion handler rather than to setImageBitmap. The load
        // runs on the io scheduler, and the result is handled on the main thread, where the view
        // may be touched.
        cd().add(Maybe.fromCallable(this::loadPicOfTheDay)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageView::setImageBitmap,
                        e -> Log.error(TAG_LOG, "Cannot show the pic of the day", e),
                        () -> {
                            // This is reached only when there is nothing to display, so the
                            // activity finishes instead of showing an empty black frame.
                            Log.info(TAG_LOG, "No pic of the day to show");
                            finish();
                        }));
    }

    /**
     * @return the big thumbnail of the pic of the day, or null when there is none
     */
    private Bitmap loadPicOfTheDay() throws Exception {
        MetadataBasicInfo picOfTheDay = PicOfTheDayManager.getNewInstance().getPicOfTheDay();
        // A null pic is passed on as null, which the Maybe above turns into its empty case.
        if (picOfTheDay == null) {
            return null;
        }
        return new MetadataThumbnailsProvider(picOfTheDay).getBigThumbnailBitmap();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID;
    }
}
