/*
 * Runs the blog-post detail screen as an MVI view, and can create, show, edit or delete a post.
 * onCreate reads the activity's Config to set the mode, the description limit, the cover item GUID
 * and the post being shown. onViewCreated then binds to the view model: states flow into render,
 * and user actions flow out as intents through a PublishSubject merged with a one-time load
 * request. uiMode can change from OPEN to EDIT at runtime, and the menu, description field and
 * cover click behaviour all depend on its current value. render ends the activity once a save
 * succeeds or a delete message arrives.
 */
package com.gallavio.ui.blog.detailpost;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.media.Item;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.common.MviView;
import com.gallavio.ui.common.ViewModelFactory;
import com.gallavio.ui.itempreviewer.MediaItemPreviewActivity;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class DetailBlogPostFragment extends Fragment  implements MviView<DetailBlogPostIntent, DetailBlogPostViewState> {
    private static final String TAG_LOG = "DetailBlogPostFragment";
    private IImageUrlProvider imageUrlProvider;
    private ImageLoader imageLoader;
    private DisplayManager displayManager;
    private Localization localization;
    /**
     * This default is replaced in onCreate by the limit from the config.
     */
    private int blogPostClientDescriptionLimit = 2000;
    private EditText editTextDescription;
    /**
     * The cover item's GUID. It comes from the config in new-post mode, or from the first item id
     * of the opened post.
     */
    private String postContentGuid;
    /**
     * Menu actions and the delete confirmation push intents here. The subject is created in
     * onCreateView, before bind merges it into intents().
     */
    private PublishSubject<DetailBlogPostIntent> saveBlogPostPublishSubjet;
    private DetailBlogPostViewModel viewModel;
    private CompositeDisposable disposables = new CompositeDisposable();
    private DetailBlogPostActivity.Config.Mode uiMode;
    @Nullable
    private BlogPost blogPostToShow;
    private MenuItem newPostMenuItem;
    /**
     * Set by render from the first loaded item. It stays null until items arrive, and cover clicks
     * do nothing until then.
     */
    @Nullable
    private Item postItem;
    private ImageView blogPostCoverVideoOverlay;


    public static DetailBlogPostFragment newInstance() {
        return new DetailBlogPostFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectDependencies();
        // Needs the host activity's intent to carry a Config. Without one the fragment fails
        // straight away instead of running in an unknown mode.
        DetailBlogPostActivity.Config config = (DetailBlogPostActivity.Config) getActivity().getIntent().getSerializableExtra(DetailBlogPostActivity.REQUEST_CONFIG);
        if (config == null) {
            throw new NullPointerException("Config extra cannot be null");
        }

        blogPostClientDescriptionLimit = config.getBlogpostclientdescriptionlimit();
        uiMode = config.getMode();
        postContentGuid = config.getItemGuidToAdd();
        blogPostToShow = config.getBlogPosToOpen();
        // Replaces the GUID with the opened post's first item id. For example, a post with items
        // [42] gives "42".
        if(blogPostToShow != null && blogPostToShow.getItems() != null && blogPostToShow.getItems().length > 0){
            postContentGuid = String.valueOf(blogPostToShow.getItems()[0]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_blog_post, container, false);
        setHasOptionsMenu(true);
        saveBlogPostPublishSubjet = PublishSubject.create();

        if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST){
            getActivity().setTitle("");
        }
        editTextDescription = rootView.findViewById(R.id.new_blog_post_description);
        editTextDescription.setMaxLines(Integer.MAX_VALUE);
        // The LengthFilter caps the description, whether typed or pasted, at the configured number
        // of characters, for example 2000.
        editTextDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(blogPostClientDescriptionLimit)});

        ImageView contentImage = rootView.findViewById(R.id.blog_post_cover);
        blogPostCoverVideoOverlay = rootView.findViewById(R.id.blog_post_cover_video_overlay);
        setContentImage(contentImage);
        setContentImageOverlay();

        TextView postDate = rootView.findViewById(R.id.post_date_textView);
        setDatePost(postDate);
        setPostDescription(editTextDescription);

        return rootView;
    }

    private void setContentImageOverlay() {
        if(blogPostToShow == null) return;
        // Emits each post type equal to "video" or "videos", and any match makes the play overlay
        // visible. With no match, the overlay keeps its layout visibility.
        Observable.fromIterable(blogPostToShow.getTypes())
                .filter(blogPostType -> "video".equals(blogPostType) || "videos".equals(blogPostType))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> blogPostCoverVideoOverlay.setVisibility(View.VISIBLE), RXUtils.LOG_ERROR);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment through the shared factory, so it outlives
        // configuration changes while the view is rebuilt.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance())
                .get(DetailBlogPostViewModel.class);
        bind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    private void bind() {
        // Subscribes to states before handing over the intent stream, so states produced by the
        // first intents reach render.
        disposables.add(viewModel.states().subscribe(this::render, RXUtils.LOG_ERROR));

        viewModel.processIntents(intents());
    }

    @Override
    public Observable<DetailBlogPostIntent> intents() {
        // One stream with the save and delete events from the subject, plus at most one load
        // request.
        return Observable.merge(
                saveBlogPostIntent(),
                loadPostItemsInfo());
    }

    private Observable<DetailBlogPostIntent> saveBlogPostIntent() {
        return saveBlogPostPublishSubjet;
    }

    private Observable<DetailBlogPostIntent> loadPostItemsInfo() {
        // Only an opened post asks for its item info, once per bind. The other modes send nothing
        // here.
        if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST && blogPostToShow != null){
            return Observable.just(DetailBlogPostIntent.LoadPostItemsInfoIntent.create(blogPostToShow));
        } else {
            return Observable.empty();
        }
    }


    @Override
    public void render(DetailBlogPostViewState state) {
        // The first three checks are exclusive, in this order: a running save shows a toast;
        // otherwise an error re-enables the publish item; otherwise a present post means the save
        // finished, so the activity returns RESULT_OK.
        if (state.saveInProgress()) {
            Toast.makeText(getActivity(), R.string.add_blog_post_in_progress, Toast.LENGTH_SHORT).show();
        }else if (state.error() != null) {
            Log.error(TAG_LOG, () -> "Error adding a new blog post",state.error());
            if (newPostMenuItem != null) {
                newPostMenuItem.setEnabled(true);
            }
            Toast.makeText(getActivity(), R.string.add_blog_post_error, Toast.LENGTH_SHORT).show();
        } else if (!state.saveInProgress() && state.currentBlogPost() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        
        // Keeps the first loaded item for the cover's previewer. Null or empty lists leave the
        // previous value.
        if(state.postItems() != null && state.postItems().size() > 0) {
            postItem = state.postItems().get(0);
        }

        // Checked separately from the chain above, so a delete message always ends the activity
        // with RESULT_OK.
        if(state.showDeletePostMessage()){
            Toast.makeText(getActivity(), R.string.blogpost_deleted_post, Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Chooses the menu from the current mode. invalidateOptionsMenu after edit runs this again
        // and shows the save menu. Only new-post mode keeps a reference to its item, which render
        // uses.
        if(uiMode == DetailBlogPostActivity.Config.Mode.NEW_BLOG_POST) {
            menuInflater.inflate(R.menu.menu_create_blog_post, menu);
            newPostMenuItem = menu.findItem(R.id.menuid_publish_new_blog_post);
        }else  if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST) {
            menuInflater.inflate(R.menu.menu_edit_blog_post, menu);
        } else  if(uiMode == DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST) {
            menuInflater.inflate(R.menu.menu_save_blog_post, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuid_publish_new_blog_post:
            {
                // Each action runs only when hasNetwork returns true. A new post gets the current
                // time, the typed description and a single item id parsed from postContentGuid.
                if (hasNetwork()) {
                    BlogPost blogPost = new BlogPost();
                    blogPost.setCreationdate(System.currentTimeMillis());
                    blogPost.setDescription(editTextDescription.getText().toString());
                    blogPost.setItems(new Long[]{Long.valueOf(postContentGuid)});
                    // Disabled to block repeated publishes until render re-enables it on error or
                    // the activity finishes.
                    item.setEnabled(false);
                    Log.info(TAG_LOG, () -> "Adding new blog post: " + blogPost.toString());

                    saveBlogPostPublishSubjet.onNext(DetailBlogPostIntent.SaveBlogPostIntent.create(blogPost));
                }
                return true;
            }
            case R.id.menuid_save_blog_post: {
                if (hasNetwork()) {
                    BlogPost blogPost = new BlogPost();
                    // Reusing the opened post's id makes this save target the existing post.
                    // blogPostToShow is set here because edit mode is only reached from an opened
                    // post.
                    blogPost.setId(blogPostToShow.getId());
                    blogPost.setCreationdate(System.currentTimeMillis());
                    blogPost.setDescription(editTextDescription.getText().toString());
                    blogPost.setItems(new Long[]{Long.valueOf(postContentGuid)});
                    saveBlogPostPublishSubjet.onNext(DetailBlogPostIntent.SaveBlogPostIntent.create(blogPost));
                }
                return true;
            }
            case R.id.menuid_delete_blog_post: {
                if (hasNetwork()) {
                    // Deleting needs only the id, and the intent is sent after the user confirms
                    // the dialog.
                    BlogPost blogPost = new BlogPost();
                    blogPost.setId(blogPostToShow.getId());
                    promptDeleteDialog(blogPost);
                }
                return true;
            }
            case R.id.menuid_edit_blog_post: {
                // Switches to edit mode, enables the description with the keyboard, then rebuilds
                // the menu so save replaces edit.
                uiMode = DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST;
                setPostDescription(editTextDescription);
                getActivity().invalidateOptionsMenu();
                return true;
            }
        }
        return false;
    }

    public void promptDeleteDialog(BlogPost postToDelete) {
        String message = getResources().getString(R.string.dialog_remove_blogpost);
        String actionRemoveString = getResources().getString(R.string.blogpost_remove_action);
        String actionCancelString = getResources().getString(R.string.blogpost_cancel_action);

        // Confirming sends the delete intent. The view model's state then sets
        // showDeletePostMessage, which render handles.
        Runnable actionRemove = () -> {
            saveBlogPostPublishSubjet.onNext(DetailBlogPostIntent.DeleteBlogPostIntent.create(postToDelete));
        };

        Runnable actioncancel = () -> {};

        displayManager.askYesNoQuestion(getActivity(), message, actionRemoveString, actionRemove, actionCancelString, actioncancel, 0);
    }

    private void setContentImage(ImageView imageView) {

        // Loads the big thumbnail for the cover GUID in every mode. Only open mode makes the cover
        // open the previewer.
        String contentUrl = imageUrlProvider.getUrlForBigThumbnail(postContentGuid);
        ImageLoaderOptions options = new ImageLoaderOptions();
        imageLoader.loadFromNetworkIntoImageView(contentUrl, imageView, options);

        if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST) {
            imageView.setClickable(true);
            imageView.setOnClickListener(v -> {
                // open the post's media in the previewer once its item info is loaded
                if(postItem == null) return;

                Intent mediaPreviewerIntent = MediaItemPreviewActivity.getIntent(getContext(), MediaItemPreviewActivity.Config.createForItem(postItem));
                startActivity(mediaPreviewerIntent);

            });
        }
    }

    private void setDatePost(TextView postDate) {
        if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST && blogPostToShow != null) {
            postDate.setVisibility(View.VISIBLE);
            // Fills the ${POST_DATE} placeholder with the creation date, formatted by the
            // localization service.
            postDate.setText(getResources()
                    .getString(R.string.blog_post_detail_posted_on)
                    .replace("${POST_DATE}", localization.getDateFormattedLikeOSSettingsForCover(blogPostToShow.getCreationdate())));
        }else {
            return;
        }
    }

    private void setPostDescription(EditText postdescription) {
        // Open mode makes the text read-only and hides the keyboard. Edit mode enables it, focuses
        // it and shows the keyboard. New-post mode returns early and keeps the empty field with
        // its hint.
        if(uiMode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST){
            postdescription.setEnabled(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }else if (uiMode == DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST){
            postdescription.setEnabled(true);
            postdescription.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }else {
            return;
        }
        postdescription.setHint("");
        // In new-post mode this is not reached. After a switch to edit mode, the text is reset to
        // the opened post's description.
        if(blogPostToShow != null)
            postdescription.setText(blogPostToShow.getDescription());
    }

    private boolean hasNetwork() {
        // Passes the no-connection text to the display manager, and the actions above go ahead
        // only when it returns true.
        return displayManager.isConnectionAvailableOrDisplayMessage(getResources()
                .getString(R.string.no_connection_toast));
    }

    /**
     * Called first in onCreate, so every service is set before the views are built.
     */
    private void injectDependencies() {
        imageUrlProvider = CompositionRoot.getImageUrlProvider();
        imageLoader = CompositionRoot.getImageLoader(getContext());
        displayManager = CompositionRoot.getDisplayManager();
        localization = CompositionRoot.getLocalization();
    }
}
