/*
 * Builds each carousel page as a vertical, centered layout from what CarouselViewController gives
 * for its position: an optional image, a title and an optional text below it. The page view is
 * also the key object the pager keeps. instantiateItem adds the page to the container and returns
 * it, isViewFromObject matches it by identity, and destroyItem removes it again.
 */
package com.gallavio.android.controller.carousel;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the pages of the welcome screen carousel: an image with a title and a text below.
 */
public class CarouselPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final CarouselViewController controller;

    public CarouselPagerAdapter(Activity activity, CarouselViewController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public int getCount() {
        // The controller counts the pages once, when it is built, so this count stays the same for
        // the life of the controller.
        return controller.getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        // On a dark theme both the title and the text are white. Otherwise they are black.
        int textColor = controller.isDarkTheme() ? Color.WHITE : Color.BLACK;

        int imageId = controller.getImageResourceId(position);
        // getIdentifier returns 0 when no drawable with the page's name exists, so the page then
        // shows only its texts.
        if (imageId != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(imageId);
            image.setAdjustViewBounds(true);
            // A height of 0 with weight 1 lets the image take all the height left after the title
            // and the text, and adjustViewBounds keeps its aspect ratio.
            page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
        }
        TextView title = new TextView(activity);
        title.setText(controller.getTitle(position));
        title.setTextSize(22);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        page.addView(title);

        String text = controller.getText(position);
        // getText returns null when the page's text key is absent, and then no empty text view is
        // added.
        if (text != null) {
            TextView description = new TextView(activity);
            description.setText(text);
            description.setTextColor(textColor);
            description.setGravity(Gravity.CENTER);
            page.addView(description);
        }
        // PagerAdapter leaves adding the view to the adapter. The pager shows nothing for this
        // position unless the page is added here.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
