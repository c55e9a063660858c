/*
 * Binds one BlogPost to a list row: its description, a localized "posted on" text and a cover
 * image sized to the column width. setCurrentItem stores the post and calls setView. setView asks
 * the image loader for the big thumbnail of the post's first item, scaled through
 * getTransformedBitmap, or clears the image when the post has no items. A click on the row hands
 * the bound post to the Actions callback.
 */
package com.gallavio.ui.blog.listpost;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.common.adapter.BaseViewHolder;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

public class BlogPostViewHolder extends BaseViewHolder<BlogPost> {

	private final static String TAG_LOG = BlogPostViewHolder.class.getSimpleName();

	private TextView descriptionTextView;
	private TextView postDateTextView;
	private ImageView blogPostCover;
	private final Actions userActions;
	private final IImageUrlProvider imageUrlProvider;
	private final ImageLoader imageLoader;
	private RecyclerView recyclerView;
	private final Localization localization;
	private BlogPost blogPost;
	private SupportMenuInflater menuInflater;

	/**
	 * Supplied by the owner of the list; openPost receives the post bound to the clicked row.
	 */
	public interface Actions {
		void openPost(BlogPost blogpost);
	}

	@SuppressLint("RestrictedApi")
	public BlogPostViewHolder(View view, IImageUrlProvider imageUrlProvider, ImageLoader imageLoader, Actions userActions,
							  RecyclerView recyclerView, Localization localization) {
		super(view);

		this.imageUrlProvider = imageUrlProvider;
		this.imageLoader = imageLoader;
		this.userActions = userActions;
		this.recyclerView = recyclerView;
		this.localization = localization;

		descriptionTextView = view.findViewById(R.id.blog_post_description);
		postDateTextView = view.findViewById(R.id.post_date_textView);
		blogPostCover =  view.findViewById(R.id.blog_post_cover);

		menuInflater = new SupportMenuInflater(view.getContext());
	}

	@Override
	public void setCurrentItem(BlogPost item, int columns) {
		this.blogPost = item;
		setView(columns);
	}

	@Override
	public BlogPost getCurrentItem(){
		return blogPost;
	}

	protected void setView(int columns) {
		descriptionTextView.setText(blogPost.getDescription());
		String postedOnString =  itemView.getContext().getResources().getString(R.string.blog_post_detail_posted_on);
		// The string resource must contain the ${POST_DATE} placeholder, which is replaced by the
		// creation date in the device's date format.
		postedOnString = postedOnString.replace("${POST_DATE}",  localization.getDateFormattedLikeOSSettingsForCover(
				blogPost.getCreationdate()));
		postDateTextView.setText(postedOnString);
		if(blogPost.getItems() != null && blogPost.getItems().length > 0 ) {
			// Only the first item id serves as cover, and the image URL provider gives its big
			// thumbnail URL.
			Long coverId = blogPost.getItems()[0];
			String bigThumnailUrl = imageUrlProvider.getUrlForBigThumbnail(String.valueOf(coverId));
			ImageLoaderOptions imageOptions = new ImageLoaderOptions();

			// Requires columns greater than 0, since 0 throws ArithmeticException. For example, a
			// list 1080 pixels wide with 3 columns gives covers 360 pixels wide.
			int width = recyclerView.getMeasuredWidth() / columns;

			imageOptions.placeholder = R.drawable.ic_placeholder;
			imageOptions.imageTransformation = new ImageLoaderOptions.ImageTransformation() {
				@Override
				public Bitmap transform(Bitmap bitmap) {
					return getTransformedBitmap(bitmap, width);
				}

				@Override
				public String key() {
					// The key includes the width, so rows bound at different column widths get
					// distinct transformation keys.
					return "transformation_" + TAG_LOG + "_" + width;
				}
			};
			imageLoader.loadFromNetworkIntoImageView(bigThumnailUrl, blogPostCover, imageOptions);
		} else {
			// A null url cancels a load still running for the previous post and clears the view.
			imageLoader.loadFromNetworkIntoImageView(null, blogPostCover, ImageLoaderOptions.noOptions());
		}
		itemView.setOnClickListener(null);
		// The listener reads the blogPost field at click time, so a recycled row opens the post
		// bound to it last.
		itemView.setOnClickListener((View v) -> {
			userActions.openPost(blogPost);
		});
	}

	private Bitmap getTransformedBitmap(Bitmap originalBitmap, int width) {
		Bitmap newBitmap = null;
		try {
			// A bitmap with a zero side uses the default ratio, so no division by zero occurs.
			// With width 360 and ratio 1.5 the result is 360 × 240; a ratio of 0 or less gives a
			// square.
			float aspectRatio = originalBitmap.getWidth() == 0 || originalBitmap.getHeight() == 0 ?
					ThumbnailCreationInfo.getDefaultAspectRatio() :
					ThumbnailCreationInfo.computeAspectRatioWithinThreshold(originalBitmap.getWidth(), originalBitmap.getHeight());

			newBitmap = Bitmap.createScaledBitmap(
					originalBitmap,
					width,
					(int) (aspectRatio > 0 ?
							width / aspectRatio :
							width),
					false);
			// createScaledBitmap can return the same instance when no scaling is needed, so the
			// original is recycled only when a distinct copy exists. On any exception the original
			// bitmap is returned unchanged.
			if (newBitmap != originalBitmap) {
				originalBitmap.recycle();
				originalBitmap = newBitmap;
			}
		} catch (Exception e) {
			Log.error(TAG_LOG, () -> "Error Blog post bitmap transformation", e);
		}
		return originalBitmap;
	}
}
