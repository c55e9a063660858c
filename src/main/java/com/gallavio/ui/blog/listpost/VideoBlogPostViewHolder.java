/*
 * Row holder for video posts: it binds exactly like BlogPostViewHolder and then shows a video
 * overlay on top of the cover. The overlay is made visible on every bind, and this class never
 * hides it.
 */
package com.gallavio.ui.blog.listpost;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.client.localization.Localization;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.jazz.androidsync.R;

public class VideoBlogPostViewHolder extends BlogPostViewHolder {

	private ImageView blogPostCoverVideoOverlay;

	public VideoBlogPostViewHolder(View view, IImageUrlProvider imageUrlProvider, ImageLoader imageLoader, Actions userActions,
								   RecyclerView recyclerView, Localization localization) {
		super(view, imageUrlProvider, imageLoader, userActions, recyclerView, localization);
		blogPostCoverVideoOverlay = view.findViewById(R.id.blog_post_cover_video_overlay);
	}

	@Override
	protected void setView(int columns) {
		super.setView(columns);
		blogPostCoverVideoOverlay.setVisibility(View.VISIBLE);
	}
}
