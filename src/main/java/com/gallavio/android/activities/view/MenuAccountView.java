/*
 * Account header view for a menu: it inflates its own layout and shows the account name, storage
 * text, a storage pie graph and an unlimited-storage symbol. It also shows the account picture
 * twice, as a square thumbnail and as a blurred background. Both constructors run setup, which
 * binds every subview, so the setters work right after construction. Tapping the background opens
 * account settings through the controller passed to setMainScreenCtrl. Pictures are cropped and
 * blurred on a background task and applied on the UI thread; a null picture falls back to a
 * placeholder and also saves a one-byte placeholder picture in the configuration.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.BlurUtils;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.jazz.androidsync.R;

import java.util.Arrays;

public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    protected LinearLayout content;

    protected AndroidMainScreenController mainScreenController;

    protected ImageView accountBackground;
    protected View accountOverlay;
    protected ImageView accountImage;

    protected TextView accountName;
    protected TextView storageText;
    protected PieGraph storageProgress;
    protected View unlimitedStorageSymbol;

    public MenuAccountView(Context context) {
        super(context);
        setup();
    }

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    //Setup subviews
    protected void setup() {
        LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as this view's child, which the findViewById
        // calls below rely on.
        inflater.inflate(R.layout.vwmenuaccountitem, this, true);

        //Setup Subviews
        content = findViewById(R.id.account_item_container);
        accountBackground = findViewById(R.id.account_item_background);
        // Only the background image listens for taps; taps elsewhere in the header are not handled
        // here.
        accountBackground.setOnClickListener(this);
        accountOverlay = findViewById(R.id.account_item_overlay);
        accountImage = findViewById(R.id.account_item_imageview);

        accountName = findViewById(R.id.account_item_name);

        storageText = findViewById(R.id.account_item_storage_description);
        storageProgress = findViewById(R.id.account_item_storage_progress);
        unlimitedStorageSymbol = findViewById(R.id.account_item_unlimited_storage);

        //Setup Overlay
        setupOverlay();
    }

    private void setupOverlay() {
        int alphaOne = getResources().getColor(R.color.custom_menu_header_overlay_color);
        accountOverlay.setBackgroundColor(alphaOne);
    }

    public void setMainScreenCtrl(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    @Override
    public void onClick(View view) {
        // Taps made before a controller is set are ignored.
        if (mainScreenController != null) {
            mainScreenController.showAccountSettingsScreen();
        }
    }

    //Setter methods
    public void setAccountName(String name) {
        accountName.setText(name);
    }

    public void setStorageText(String text) {
        storageText.setText(text);
    }

    /**
     * The null path uses mainScreenController, so call setMainScreenCtrl first whenever the
     * picture may be missing.
     */
    public void setAccountImage(@Nullable Bitmap accountImage) {
        if (accountImage != null) {
            setValidAccoutImage(accountImage);
        } else {
            setDefaultAccountImage();
        }
    }

    private void setDefaultAccountImage() {
        updateConfigurationWithFakeBitmap();
        setValidAccoutImage(BitmapFactory.decodeResource(getResources(), R.drawable.image_account_placeholder));
    }

    /**
     * Stores a single byte of value 1 as the user picture and saves the configuration immediately.
     */
    private void updateConfigurationWithFakeBitmap() {
        //Store a one byte placeholder picture in the configuration
        byte[] bytes = new byte[1];
        Arrays.fill(bytes, (byte) 1);
        mainScreenController.getController().getConfiguration().setUserPicture(bytes);
        mainScreenController.getController().getConfiguration().save();
    }

    private void setValidAccoutImage(@NonNull Bitmap accountImage) {
        new SetValidImage().execute(accountImage);
    }

    //Asyncronous task to adjust valid account images
    private class SetValidImage extends AsyncTask<Bitmap, Void, Void> {

        /**
         * Written by doInBackground and read by onPostExecute; AsyncTask runs onPostExecute on the
         * UI thread after doInBackground has finished.
         */
        Bitmap imageTumb, blurredBitmap;

        @Override
        protected void onPostExecute(Void aVoid) {
            accountImage.setImageBitmap(imageTumb);
            accountBackground.setImageBitmap(blurredBitmap);
        }

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            // Center-crops to a square on the shorter side: a 400x300 bitmap gives a 300x300
            // thumbnail, and that thumbnail is also the input to the blur.
            int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            imageTumb = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);

            blurredBitmap = BlurUtils.createBlurredBitmap(imageTumb);
            return null;
        }
    }

    public void setUnlimitedStorageVisible(boolean shouldShow) {
        // INVISIBLE keeps the symbol's space in the layout, so hiding it does not change the
        // layout's size.
        unlimitedStorageSymbol.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Create a Bitmap profile picture from a byte array.
     * @param pictureBytes the bytes representing the picture.
     * @return a Bitmap representing the picture or null if a problem occurs while creating the
     * bitmap.
     */
    public Bitmap createProfileBitmapFromByte(byte[] pictureBytes) {
        // Decodes as ARGB_8888; null input gives null, and so does any data BitmapFactory cannot
        // decode.
        Bitmap pictureBitmap = null;
        if (pictureBytes != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            pictureBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0,
                    pictureBytes.length, opts);
        }
        return pictureBitmap;
    }
}
