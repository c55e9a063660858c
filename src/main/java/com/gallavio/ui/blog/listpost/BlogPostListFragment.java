/*
 * Shows one user's blog as a two-column grid of posts, using a model-view-intent loop. onCreate
 * gets the services first. onCreateView creates the PublishSubject that every UI action pushes
 * intents into. onViewCreated then binds the view model: it sends one LoadAllBlogInfoIntent plus
 * the subject's intents, and subscribes render to the states that come back. render decides, for
 * each state, which of the no-connection, create-blog, no-post, cover and list views is visible,
 * and how the collapsing toolbar is sized and scrolls. Menu actions, buttons and a five-step setup
 * wizard either emit intents directly or start picker and editor activities whose results come
 * back through onActivityResult.
 */
package com.gallavio.ui.blog.listpost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.source.media.gallery.MosaicSpaceItemDecoration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.domain.service.GalleryItemUtil;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.ui.common.INavigationManager;
import com.gallavio.ui.common.MviView;
import com.gallavio.ui.common.ScreenWizard;
import com.gallavio.ui.common.ViewModelFactory;
import com.gallavio.ui.common.adapter.BlogPostAdapter;
import com.gallavio.ui.util.recyclerView.EndlessRecyclerViewScrollListener;
import com.gallavio.ui.util.recyclerView.RecyclerViewLayoutChangeListener;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the MviView for BlogPostListViewModel: intents() is the input it offers, and render
 * receives each state the view model emits.
 */
public class BlogPostListFragment extends Fragment implements MviView<BlogPostListIntent, BlogPostListViewState> {
    /**
     * Keys into the wizard's shared input map: steps write the tagline, cover GUID and first-post
     * GUID under these, and the wizard's completion callback or a later step reads them.
     */
    public static final String TAGLINE_WIZARD_PARAM = "TAGLINE";
    public static final String ITEM_FOR_COVER_WIZARD_PARAM = "ITEM_FOR_COVER";
    public static final String ITEM_TO_ADD_WIZARD_PARAM = "ITEMS_TO_ADD";
    /**
     * Passed to EndlessRecyclerViewScrollListener as its visible threshold for triggering
     * onLoadMore.
     */
    public static final int VISIBLE_THRESHOLD = 20;
    /**
     * Used until a rendered state supplies the blog's own limit, which is then handed to
     * DetailBlogPostActivity.Config.
     */
    public static final int DEFAULT_BLOG_POST_CLIENT_DESCRIPTION_LIMIT = 2000;
    private static final String TAG_LOG = BlogPostListFragment.class.getName();
    /**
     * Request codes let onActivityResult tell results apart; 904 to 907 belong to the setup
     * wizard's steps, and SHARE_BLOG (8) marks the share chooser.
     */
    private static final int REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER = 902;
    private static final int REQUEST_CODE_PICK_ITEM_TO_BLOG_NAME = 903;
    private static final int REQUEST_CODE_ADD_NEW_POST = 901;
    public static final int REQUEST_CODE_INTRODUCE_YOURSELF = 904;
    public static final int REQUEST_CODE_PICK_ITEM_TO_ADD_POST = 900;
    public static final int REQUEST_CODE_PICK_ITEM_TO_ADD_POST_FOR_SETUP_BLOG = 905;
    public static final int REQUEST_CODE_ADD_NEW_POST_FOR_SETUP_BLOG = 906;
    public static final int REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER_FOR_SETUP_BLOG = 907;

    private BlogPostListViewModel viewModel;
    /**
     * Holds the subscription to the view model's states; onDestroy disposes it, after which render
     * is no longer called.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    private TextView profileAndStatus;
    private LinearLayout noPostView;
    private ImageView cover;
    private ImageView authorPic;
    private TextView tagline;
    private RecyclerView recyclerView;
    private BlogPostAdapter blogPostAdapter;
    /**
     * Single channel for intents raised by this fragment, the adapter and the wizard; it is merged
     * into intents() and recreated on each onCreateView.
     */
    private PublishSubject<BlogPostListIntent> blogPublicSubject;
    private DisplayManager displayManager;
    private ImageLoader imageLoader;
    private IImageUrlProvider imageUrlProvider;
    private DialogManager dialogManager;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Button setupBlogButton;
    private RecyclerViewLayoutChangeListener recyclerViewLayoutChangeListener;
    private ScreenWizard setupWizard;
    private INavigationManager navigationManager;
    private GalleryItemUtil galleryItemUtil;
    private LinearLayout emptyView;
    private NetworkStatus networkStatus;
    private LinearLayout noConnectionView;
    public static final int SHARE_BLOG = 8;
    /**
     * Last known blog name and URL, kept from rendered states and from the name-edit result; they
     * prefill the edit-name screen and give the text that is shared.
     */
    private String currentName = "";
    private String currentUrl = "";
    private LinearLayout blogPrivateWarning;
    /**
     * Mirrors the last rendered state's public flag; onCreateOptionsMenu reads it to add the
     * make-private item, and handlePublicWarningBanner reads it.
     */
    private boolean isPublic = false;
    /**
     * Becomes false once the user closes the private-blog banner, and nothing sets it back, so the
     * banner stays hidden for this fragment instance.
     */
    private boolean displayPrivateWarning = true;
    private int blogPostClientDescriptionLimit = DEFAULT_BLOG_POST_CLIENT_DESCRIPTION_LIMIT;


    public BlogPostListFragment() {
    }

    public static BlogPostListFragment newInstance() {
        return new BlogPostListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Services are fetched here, before any view exists, because render and the wizard steps
        // use them as soon as the view is bound.
        injectDependencies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blog_post_list, container, false);
        recyclerView = rootView.findViewById(R.id.rv_blog_posts);
        cover = rootView.findViewById(R.id.blog_cover_image);
        tagline = rootView.findViewById(R.id.blog_tagline);
        profileAndStatus = rootView.findViewById(R.id.blog_author_name_and_status);
        authorPic = rootView.findViewById(R.id.blog_author_picture);
        emptyView = rootView.findViewById(R.id.empty_view);
        noConnectionView = rootView.findViewById(R.id.blog_no_connection_view);
        noPostView = rootView.findViewById(R.id.no_post_view);
        blogCoverLayout = rootView.findViewById(R.id.blog_cover_layout);
        collapsingToolbarLayout = rootView.findViewById(R.id.collapsing_toolbar);
        setupBlogButton = rootView.findViewById(R.id.setup_blog_button);
        blogPrivateWarning = rootView.findViewById(R.id.blog_private_warning_layout);

        ((LinearLayout)rootView.findViewById(R.id.blog_private_warning_layout)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                handleMakeItPublic();
            }
        });
        ((ImageView)rootView.findViewById(R.id.blog_private_warning_button)).setOnClickListener(new View.OnClickListener(){
            // The close button hides the banner and clears displayPrivateWarning, so later renders
            // keep it hidden rather than showing it again.
            @Override
            public void onClick(View v) {
                ((LinearLayout)rootView.findViewById(R.id.blog_private_warning_layout)).setVisibility(View.GONE);
                displayPrivateWarning = false;
            }
        });

        // The wizard is built only when the layout contains a setup button; otherwise setupWizard
        // stays null.
        if (setupBlogButton != null) {
            setupBlogWizard();
        }
        makeFirstPostButtonWithNoPosts = rootView.findViewById(R.id.make_post_button_with_no_posts);
        if (makeFirstPostButtonWithNoPosts != null) {
            makeFirstPostButtonWithNoPosts.setOnClickListener(view -> {
                addBlogPost();
            });
        }

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        // Created before onViewCreated runs bind, which merges this subject into the intent
        // stream.
        blogPublicSubject = PublishSubject.create();
        // The casts assume that the host activity is an AppCompatActivity.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.BLOG_SCREEN.toString());
        return rootView;
    }

    private Button makeFirstPostButtonWithNoPosts;
    private RelativeLayout blogCoverLayout;

    /**
     * Builds the blog setup wizard from five steps. Each step gets a completion callback (shared
     * input map, activity result), a start action that receives the wizard controller, a request
     * code (-1 for the dialog-only step) and a flag that is true only for the first step. The
     * wizard's own callbacks build the Blog on completion and only log when the wizard is aborted.
     */
    private void setupBlogWizard() {
        ScreenWizard.Step stepForIntroduceYourself = new ScreenWizard.Step((inputData, activityResultData) -> {
            //no op
            Log.debug(TAG_LOG, () -> "IntroduceYourself blog wizard step completed");
        }, ctrl -> {
            // With no network the start action returns without launching anything or calling ctrl.
            if (!hasNetwork()) {
                return;
            }
            Intent intent = IntroduceYourselfEditProfileActivity.getIntentForSetupBlog(getContext());
            navigationManager.startActivityForResult(BlogPostListFragment.this, intent, REQUEST_CODE_INTRODUCE_YOURSELF);
        }, REQUEST_CODE_INTRODUCE_YOURSELF, true);

        // Cover step: on completion only the first returned GUID is stored. An empty selection
        // leaves the key absent, so the completion callback leaves the cover unset.
        ScreenWizard.Step stepPickBlogCoverForSetupBlog = new ScreenWizard.Step((inputData, activityResultData) -> {
            Log.debug(TAG_LOG, () -> "PickItemForCover blog wizard step completed");

            if (activityResultData.getExtras() != null) {
                String[] resultGuids = activityResultData.getExtras().getStringArray(AndroidPickItemsFromSource.RESULT_ITEM_GUIDS);
                if (resultGuids != null && resultGuids.length > 0) {
                    inputData.put(ITEM_FOR_COVER_WIZARD_PARAM, resultGuids[0]);
                }
            }

        }, ctrl -> {
            if (!hasNetwork()) {
                return;
            }
            // With no remote gallery items there is nothing to pick, so the step is skipped
            // instead of opening an empty picker.
            if (galleryItemUtil.getRemoteItemsCount() == 0) {
                Log.debug(TAG_LOG, () -> "There is no gallery items: skip the PickItemForCover step");
                ctrl.skipThisStep(true);
                return;
            }
            // Single-item picker that returns GUIDs. An empty selection is allowed, and the done
            // action shows a skip label in that case, so the user can move past this step.
            AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
            config.isSingleItem = true;
            config.returnAlsoGuids = true;
            config.doneActionMessage = getResources().getString(R.string.blog_set_cover);
            config.doneActionMessageWhenEmptySelection = getResources().getString(R.string.blog_setup_wizard_choose_cover_skip);
            config.allowEmptySelection = true;
            config.doneActionAlwaysVisible = true;

            String pageTitle = getResources().getString(R.string.blog_setup_wizard_choose_cover);
            // The title supplier ignores the string id it receives and always returns this step's
            // title.
            config.pageTitleSupplier = (stringId) -> pageTitle;

            config.showBackArrow = false;

            Intent pickIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
            pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
            pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
            navigationManager.startActivityForResult(BlogPostListFragment.this, pickIntent, REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER_FOR_SETUP_BLOG);

        }, REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER_FOR_SETUP_BLOG, false);
        // Tagline step opens a dialog, not an activity, so it has request code -1 and the dialog
        // callbacks drive the wizard. OK stores the value and continues; skip continues without
        // storing. The dialog is prefilled with the tagline shown now and accepts at most 255
        // characters.
        ScreenWizard.Step stepBlogTagLine = new ScreenWizard.Step((inputData, activityResultData) -> {
            //no op
            Log.debug(TAG_LOG, () -> "Tagline blog wizard step completed");
        }, ctrl -> {
            if (!hasNetwork()) {
                return;
            }
            final String currentTagline = tagline.getText().toString();
            final String title = getResources().getString(R.string.blog_setup_wizard_choose_tagline);
            final String ok = getResources().getString(R.string.blog_save_action);
            final String skip = getResources().getString(R.string.blog_setup_wizard_choose_tagline_skip);
            DialogManager.EditTextCallback okCallBack = (String newValue) -> {
                ctrl.getData().put(TAGLINE_WIZARD_PARAM, newValue);
                ctrl.continueWizard();
            };
            DialogManager.EditTextCallback cancelCallback = (String noUsedValue) -> {
                ctrl.continueWizard();
            };
            dialogManager.showEditTextDialog(getActivity(), title, currentTagline, false, ok, okCallBack, skip, cancelCallback
                    , new InputFilter[]{new InputFilter.LengthFilter(255)});

        }, -1, false);
        // First-post pick step: it works like the cover step, but the first GUID goes under
        // ITEM_TO_ADD_WIZARD_PARAM for stepMakeThePost to read.
        ScreenWizard.Step stepPickFirstPostForSetupBlog = new ScreenWizard.Step((inputData, activityResultData) -> {
            Log.debug(TAG_LOG, () -> "PickItemForFirstPost blog wizard step completed");

            if (activityResultData.getExtras() != null) {
                String[] resultGuids = activityResultData.getExtras().getStringArray(AndroidPickItemsFromSource.RESULT_ITEM_GUIDS);
                if (resultGuids != null && resultGuids.length > 0) {
                    inputData.put(ITEM_TO_ADD_WIZARD_PARAM, resultGuids[0]);
                }
            }

        }, ctrl -> {
            if (!hasNetwork()) {
                return;
            }
            if (galleryItemUtil.getRemoteItemsCount() == 0) {
                Log.debug(TAG_LOG, () -> "There is no gallery items: skip the PickItemForFirstPost step");
                ctrl.skipThisStep(true);
                return;
            }
            AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
            config.isSingleItem = true;
            config.returnAlsoGuids = true;
            config.doneActionMessage = getResources().getString(R.string.create_blog_post_selection_title);
            config.doneActionMessageWhenEmptySelection = getResources().getString(R.string.blog_setup_wizard_choose_first_post_skip);
            config.allowEmptySelection = true;
            config.doneActionAlwaysVisible = true;

            String pageTitle = getResources().getString(R.string.blog_setup_wizard_choose_first_post);
            config.pageTitleSupplier = (stringId) -> pageTitle;

            config.showBackArrow = false;

            Intent pickIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
            pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
            pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
            navigationManager.startActivityForResult(BlogPostListFragment.this, pickIntent, REQUEST_CODE_PICK_ITEM_TO_ADD_POST_FOR_SETUP_BLOG);

        }, REQUEST_CODE_PICK_ITEM_TO_ADD_POST_FOR_SETUP_BLOG, false);
        // On completion this step asks for a full refresh and scrolls to the top so the new post
        // is in view.
        ScreenWizard.Step stepMakeThePost = new ScreenWizard.Step((inputData, activityResultData) -> {
            Log.debug(TAG_LOG, () -> "AddFirstPost blog wizard step completed");

            Log.info(TAG_LOG, () -> "New blog post added. Going to update the posts list");
            blogPublicSubject.onNext(BlogPostListIntent.RefreshAllIntent.create());
            recyclerView.scrollToPosition(0);

        }, ctrl -> {
            if (!hasNetwork()) {
                return;
            }
            // Reads the GUID that the previous step stored; if nothing was picked the editor step
            // is skipped.
            Object o = ctrl.getData().get(ITEM_TO_ADD_WIZARD_PARAM);
            if (o == null) {
                Log.debug(TAG_LOG, () -> "No item was selected for the first blog post: skip this step of the wizard");
                ctrl.skipThisStep(true);
                return;
            }
            String guidOfTheItemToAddToBlog = (String) o;
            // The post editor receives the chosen item's GUID and the description limit from the
            // last rendered state.
            DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(guidOfTheItemToAddToBlog, blogPostClientDescriptionLimit);
            Intent intent = DetailBlogPostActivity.newIntent(getContext(), config);
            navigationManager.startActivityForResult(BlogPostListFragment.this, intent, REQUEST_CODE_ADD_NEW_POST_FOR_SETUP_BLOG);

        }, REQUEST_CODE_ADD_NEW_POST_FOR_SETUP_BLOG, false);

        // Completion builds a new Blog from whatever the steps collected and saves it through the
        // view model. The cover GUID is parsed with Long.valueOf, which throws
        // NumberFormatException for a non-numeric string. A key that is absent leaves that field
        // unset.
        setupWizard = new ScreenWizard((inputData) -> {
            Log.debug(TAG_LOG, () -> "Blog Setup Wizard completed");
            Blog blog = Blog.createNewBlog();

            Object itemForCover = inputData.get(ITEM_FOR_COVER_WIZARD_PARAM);
            if (itemForCover != null) {
                blog.setCoverid(Long.valueOf((String) itemForCover));
            }
            Object taglineO = inputData.get(TAGLINE_WIZARD_PARAM);
            if (taglineO != null) {
                blog.setTagLine((String) taglineO);
            }

            blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));
        }, (inputData) -> Log.debug(TAG_LOG, () -> "Blog Setup Wizard aborted"));
        // stepMakeThePost reads the GUID written by stepPickFirstPostForSetupBlog, so the pick
        // step is added before it.
        setupWizard.addStep(stepForIntroduceYourself);
        setupWizard.addStep(stepPickBlogCoverForSetupBlog);
        setupWizard.addStep(stepBlogTagLine);
        setupWizard.addStep(stepPickFirstPostForSetupBlog);
        setupWizard.addStep(stepMakeThePost);

        // The wizard starts only when a connection is available.
        setupBlogButton.setOnClickListener(view -> {
            if (!hasNetwork()) {
                return;
            }
            setupWizard.start();
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModelProviders scope ties the view model to this fragment, so it is shared by
        // every view created for the same fragment.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance()).get(BlogPostListViewModel.class);
        bind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the state subscription made in bind.
        mDisposables.dispose();
    }

    @Override
    public Observable<BlogPostListIntent> intents() {
        // Each subscription gets one LoadAllBlogInfoIntent first, followed by whatever the UI
        // pushes into the subject.
        return Observable.merge(initialIntent(), getBlogShareIntent());
    }

    @Override
    @SuppressLint({"ResourceType"})
    public void render(BlogPostListViewState state) {
        // Without a connection no other part of the state is applied. Only the cover and list are
        // hidden; the other views keep their current visibility.
        if (!networkStatus.isConnected()) {//special case
            showNoConnectionPage();
            return;
        }
        noConnectionView.setVisibility(View.GONE);
        handlePostList(state);
        // The URL is cached only when it is non-empty. When the state asks for the share dialog,
        // the chooser opens and ActionCompletedIntent is sent back to the view model.
        if (!state.blogUrl().isEmpty()) {
            currentUrl = state.blogUrl();
            if (state.showShareBlogDialog()) {
                internalShareLink();
                blogPublicSubject.onNext(BlogPostListIntent.ActionCompletedIntent.create());
            }
        }
        // A null or empty name in the state keeps the previously known name.
        if (state.name() != null && !state.name().isEmpty()) {
            currentName = state.name();
        }
        handleEmptyPage(state);
        handleNoPostPage(state);
        handleInitialState(state);
        handleToolbar(state);

        // A save failure shows a toast and reports ActionCompletedIntent to the view model.
        if (state.isSaveBlogErrror()) {
            Toast.makeText(getActivity(), R.string.blog_saving_blog_error, Toast.LENGTH_SHORT).show();
            blogPublicSubject.onNext(BlogPostListIntent.ActionCompletedIntent.create());
        }

        handleBlogCover(state);
        handleAuthorProfilePicture(state);
        handleProfileNameAndStatus(state);
        handleBlogTagline(state);
        // The public flag is stored before the banner is updated, because
        // handlePublicWarningBanner reads the field, not the state.
        isPublic = state.isPublic();
        blogPostClientDescriptionLimit = state.blogpostclientdescriptionlimit();
        handlePublicWarningBanner();
    }

    /**
     * Hides the cover and list and shows the offline view; the empty and no-post views are left as
     * they were.
     */
    private void showNoConnectionPage() {
        blogCoverLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.VISIBLE);
    }

    /**
     * The banner shows only for a private blog the user has not dismissed; otherwise it is hidden.
     */
    private void handlePublicWarningBanner() {
        if (!isPublic && displayPrivateWarning) {
            blogPrivateWarning.setVisibility(View.VISIBLE);
        }else{
            blogPrivateWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing changes while loading. A null or empty tagline falls back to the localized default;
     * any other value is shown as given.
     */
    private void handleBlogTagline(BlogPostListViewState state) {
        if (state.isLoading()) return;
        String tagLine = state.tagline();
        if (tagLine != null && !tagLine.isEmpty()) {
            tagline.setText(tagLine);
        } else if (tagLine == null) {
            setDefaultTagline();
        } else if (tagLine.isEmpty()) {
            setDefaultTagline();
        }
    }

    /**
     * Builds the status line as the public or private label, followed by " | " and the localized
     * author template when at least one name part is non-empty. Example: a public blog with first
     * name F and last name L gives the public label, " | ", and the template with ${AUTHOR_NAME}
     * replaced by "F L".
     */
    private void handleProfileNameAndStatus(BlogPostListViewState state) {
        StringBuilder stringBuilder = new StringBuilder();
        if (state.isPublic()) {
            stringBuilder.append(getString(R.string.blog_public_status));
        } else {
            stringBuilder.append(getString(R.string.blog_private_status));
        }
        if (!StringUtils.isEmpty(state.authorFirstName()) || !StringUtils.isEmpty(state.authorLastName())) {
            final String blog_author_name = Controller.getInstance().getLocalization().getLanguage("blog_author_name");
            String authorName = state.authorFirstName() + " " + state.authorLastName();
            stringBuilder.append(" | ");
            stringBuilder.append(blog_author_name.replace("${AUTHOR_NAME}", authorName));

        }
        profileAndStatus.setText(stringBuilder.toString());
    }

    /**
     * If a picture URL exists, it is loaded from the network with center crop. If picture bytes
     * longer than one byte also exist, they are decoded and set directly on the same view.
     */
    private void handleAuthorProfilePicture(BlogPostListViewState state) {
        if (state.authorPictureUrl() != null) {
            ImageLoaderOptions options = new ImageLoaderOptions();
            options.centerCrop = true;
            options.fit = true;
            imageLoader.loadFromNetworkIntoImageView(state.authorPictureUrl(), authorPic, options);
        }
        if (state.authorPicture() != null && state.authorPicture().length > 1) {
            Bitmap image = createProfileBitmapFromByte(state.authorPicture());
            authorPic.setImageBitmap(image);
        }
    }

    /**
     * The numeric cover id is turned into a string to get its big-thumbnail URL.
     */
    private void handleBlogCover(BlogPostListViewState state) {
        if (state.cover() != null) {
            String thumbUrl = imageUrlProvider.getUrlForBigThumbnail(String.valueOf(state.cover()));
            ImageLoaderOptions options = new ImageLoaderOptions();
            options.centerCrop = true;
            options.fit = true;
            imageLoader.loadFromNetworkIntoImageView(thumbUrl, cover, options);
        }
    }

    /**
     * The adapter is created at most once, and only when the blog exists and has posts. Until
     * then, states without posts create nothing; after that, every state pushes its post list into
     * the existing adapter.
     */
    private void handlePostList(BlogPostListViewState state) {
        if (blogPostAdapter == null) {
            if (state.doesBlogExist() && !state.posts().isEmpty()) {
                setupAdapter(state);
            }
        } else {
            blogPostAdapter.update(state.posts());
        }
    }

    /**
     * While the first load is running and no blog is known, the cover, list and create-blog views
     * are hidden. The toolbar shrinks to wrap its content with no scroll behavior.
     */
    private void handleInitialState(BlogPostListViewState state) {
        if (state.isLoading() && !state.doesBlogExist()) {
            blogCoverLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = collapsingToolbarLayout.getLayoutParams();
            // Existing params are reused when they are already AppBarLayout params; otherwise they
            // are wrapped, because only that type has scroll flags.
            AppBarLayout.LayoutParams collapsingAppBarLp = lp instanceof AppBarLayout.LayoutParams ? (AppBarLayout.LayoutParams) lp : new AppBarLayout.LayoutParams(lp);
            collapsingAppBarLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            collapsingAppBarLp.setScrollFlags(0);
            collapsingToolbarLayout.setLayoutParams(collapsingAppBarLp);
            collapsingToolbarLayout.requestLayout();
        }

    }

    /**
     * Replaces ${APP_NAME} in the default tagline resource with the localized app name.
     */
    private void setDefaultTagline() {
        String tagLineDEfaultMessage = getResources().getString(R.string.blog_tagline_default);
        String blogDefaultTaglineLocalized = StringUtil.replaceAll(tagLineDEfaultMessage, "${APP_NAME}", Controller.getInstance().getLocalization().getLanguage("app_name"));
        tagline.setText(blogDefaultTaglineLocalized);
    }

    /**
     * Builds the grid once. The adapter receives the intent subject so that item actions can emit
     * intents. The grid is a two-column vertical staggered layout with mosaic spacing, and an
     * endless scroll listener requests the next page.
     */
    private void setupAdapter(BlogPostListViewState state) {
        blogPostAdapter = new BlogPostAdapter(state.posts(), this, recyclerView, blogPublicSubject);
        int mosiacMiddlePadding = this.getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);

        final MosaicSpaceItemDecoration mosaicSpaceDecoration = new MosaicSpaceItemDecoration(mosiacMiddlePadding);
        recyclerView.addItemDecoration(mosaicSpaceDecoration);

        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);

        // Kept in a field so that onConfigurationChanged can forward configuration changes to it.
        recyclerViewLayoutChangeListener = RecyclerViewLayoutChangeListener.createForFixedColumns(getActivity(), recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        final EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager, VISIBLE_THRESHOLD) {
            @Override
            public void onLoadMore() {
                // Reads the cursor from the view model's latest state, not from a rendered copy; a
                // null cursor means no next page, so no intent is sent.
                final String cursor = viewModel.getLatestViewState().cursorForBlogPostList();
                if (cursor != null) {
                    Log.debug(TAG_LOG, () -> "Going to load more blog posts due to scrolling of the user");
                    loadMoreBlogPosts(cursor);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(blogPostAdapter);
    }

    /**
     * Nothing changes while loading. Once loaded, an existing blog with zero posts shows the
     * no-post view and hides the list; any other case hides the no-post view and shows the list.
     */
    private void handleNoPostPage(BlogPostListViewState state) {
        if (state.isLoading()) {
            return;
        }
        boolean displayEmtpyListView = state.doesBlogExist() && state.posts().isEmpty();
        noPostView.setVisibility(displayEmtpyListView ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(displayEmtpyListView ?  View.GONE :View.VISIBLE);
    }

    /**
     * The menu is invalidated on every render, including while loading, so onPrepareOptionsMenu
     * can apply the latest state. Once loading ends, a missing blog shows the create-blog view and
     * hides the cover and list, and an existing blog does the opposite.
     */
    private void handleEmptyPage(BlogPostListViewState state) {
        getActivity().invalidateOptionsMenu();
        if (state.isLoading()) {
            return;
        } else {
            boolean displayCreateBlogButton = !state.doesBlogExist();
            emptyView.setVisibility(displayCreateBlogButton ? View.VISIBLE : View.GONE);
            int val = displayCreateBlogButton ? View.GONE : View.VISIBLE;
            blogCoverLayout.setVisibility(val);
            recyclerView.setVisibility(val);
        }

    }

    /**
     * Chooses the app bar layout from three cases. With no blog it wraps content and does not
     * scroll. A blog without posts gets a fixed 265dp height and no scrolling. A blog with posts
     * gets 265dp and collapses and snaps as the list scrolls.
     */
    private void handleToolbar(BlogPostListViewState state) {
        if (state.isLoading()) {
            return;
        }

        boolean displayCreateBlogButton = !state.doesBlogExist();
        boolean hasBlogButNoPosts = state.doesBlogExist() && state.posts().isEmpty();

        ViewGroup.LayoutParams lp = collapsingToolbarLayout.getLayoutParams();
        AppBarLayout.LayoutParams collapsingAppBarLp = lp instanceof AppBarLayout.LayoutParams ? (AppBarLayout.LayoutParams) lp : new AppBarLayout.LayoutParams(lp);

        if (displayCreateBlogButton) {
            collapsingAppBarLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            collapsingAppBarLp.setScrollFlags(0);
        } else {
            if (hasBlogButNoPosts) {
                // 265dp is converted to pixels for the current screen; on a screen with density
                // 2.0 this gives 530 px.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 265, getResources().getDisplayMetrics());
                collapsingAppBarLp.height = height;
                collapsingAppBarLp.setScrollFlags(0);
            } else {
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 265, getResources().getDisplayMetrics());
                collapsingAppBarLp.height = height;
                collapsingAppBarLp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            }
        }
        collapsingToolbarLayout.setLayoutParams(collapsingAppBarLp);
        collapsingToolbarLayout.requestLayout();
    }

    /**
     * A null array gives null. Other bytes are decoded as ARGB_8888, and BitmapFactory returns
     * null when they can't be decoded.
     */
    public Bitmap createProfileBitmapFromByte(byte[] array) {
        Bitmap result = null;
        if (array != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        }
        return result;
    }

    private void loadMoreBlogPosts(String cursor) {
        blogPublicSubject.onNext(BlogPostListIntent.LoadMorePostsIntent.create(cursor));
    }

    /**
     * Asks for confirmation. On OK it saves a Blog that carries only the public flag set to true;
     * cancel passes no action.
     */
    private void handleMakeItPublic() {
        PlatformFactory.getDialogManager().showAlertDialog(getActivity(), null, getString(R.string.blog_makeitpublic_confirmation), getString(R.string.blogpost_ok_action), new Runnable() {
            public void run() {

                Blog blog = new Blog();
                blog.setPublic(true);
                blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));

            }
        }, getString(R.string.blogpost_cancel_action), null);
    }
    /**
     * Same as handleMakeItPublic, but the saved Blog has the public flag set to false.
     */
    private void handleMakeItPrivate() {
        PlatformFactory.getDialogManager().showAlertDialog(getActivity(), null, getString(R.string.blog_makeitprivate_confirmation), getString(R.string.blog_make_it_private_ok), new Runnable() {
            public void run() {

                Blog blog = new Blog();
                blog.setPublic(false);
                blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));
            }
        }, getString(R.string.blogpost_cancel_action), null);
    }

    /**
     * Subscribes render to the states first, then hands the intent stream to the view model.
     * Errors in the state stream go to RXUtils.LOG_ERROR.
     */
    private void bind() {
        mDisposables.add(viewModel.states().subscribe(this::render, RXUtils.LOG_ERROR));
        viewModel.processIntents(intents());
    }

    private Observable<BlogPostListIntent> initialIntent() {
        return Observable.just(BlogPostListIntent.LoadAllBlogInfoIntent.create());
    }

    private Observable<BlogPostListIntent> getBlogShareIntent() {
        return blogPublicSubject;
    }

    /**
     * The make-private item is added only when the last render saw a public blog, and it is added
     * before the menu resource is inflated into the same menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(isPublic){
            menu.add(0, R.id.menuid_makeitprivate, 9, getString(R.string.blog_makeitprivate)).setIcon(R.drawable.sidemenu_blog);
        }
        inflater.inflate(R.menu.menu_blogpostview, menu);
    }

    /**
     * Returns true for each item handled here and false for any other, so other handlers still get
     * those items. Share is routed through the view model, and render opens the chooser when the
     * state asks for it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuid_share:
                blogPublicSubject.onNext(BlogPostListIntent.BlogShareIntent.create());
                return true;
            case R.id.menuid_edit_blogname:
                promptChangeBlogName();
                return true;
            case R.id.menuid_edit_blogcover:
                promptSetCover();
                return true;
            case R.id.menuid_edit_tagline:
                promptSaveTaglineDialog();
                return true;
            case R.id.menuid_makeitprivate:
                handleMakeItPrivate();
                return true;

            case R.id.menuid_createpost:
                addBlogPost();
                return true;
            default:
                return false;

        }
    }

    /**
     * While loading, the menu is left as it is. Afterwards every item, including make-private, is
     * hidden when no blog exists and shown when one does.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final BlogPostListViewState currentState = viewModel.getLatestViewState();
        if (currentState.isLoading()) {
            return;
        }
        boolean blogDoesntExist = !currentState.doesBlogExist();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setVisible(!blogDoesntExist);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent activityResultData) {
        System.out.println("requestCode:" + requestCode + " resultCode:" + resultCode);
        // Every result goes to the wizard first; the wizard's request codes 904 to 907 match none
        // of the branches below.
        setupWizard.processActivityResult(requestCode, resultCode, activityResultData);
        // Any result from the share chooser, whatever its result code, is reported as
        // ActionCompletedIntent.
        if (requestCode == SHARE_BLOG) {
            blogPublicSubject.onNext(BlogPostListIntent.ActionCompletedIntent.create());

        } else if (requestCode == REQUEST_CODE_PICK_ITEM_TO_ADD_POST) {
            if (resultCode == Activity.RESULT_OK) {
                if (activityResultData.getExtras() != null) {

                    String[] resultGuids = activityResultData.getExtras().getStringArray(AndroidPickItemsFromSource.RESULT_ITEM_GUIDS);
                    if (resultGuids == null || resultGuids.length == 0) {
                        return;
                    }
                    String guidOfTheItemToAddToBlog = resultGuids[0];
                    DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(guidOfTheItemToAddToBlog, blogPostClientDescriptionLimit);
                    startActivityForResult(DetailBlogPostActivity.newIntent(getContext(), config), REQUEST_CODE_ADD_NEW_POST);
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD_NEW_POST) {
            // A saved post triggers a full refresh and a scroll to the top. The tags of the
            // adapter's first item, if there is one, are then reported to monitoring.
            if (resultCode == Activity.RESULT_OK) {
                Log.info(TAG_LOG, () -> "New blog post added. Going to update the posts list");
                blogPublicSubject.onNext(BlogPostListIntent.RefreshAllIntent.create());
                recyclerView.scrollToPosition(0);
                if (blogPostAdapter != null && blogPostAdapter.getItemCount() > 0) {
                    BlogPost object = blogPostAdapter.getItemAt(0);
                    reporBlogPostToMonitor(object.getTypes());
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER) {
            if (resultCode == Activity.RESULT_OK) {
                if (activityResultData.getExtras() != null) {

                    String[] resultGuids = activityResultData.getExtras().getStringArray(AndroidPickItemsFromSource.RESULT_ITEM_GUIDS);
                    if (resultGuids == null || resultGuids.length == 0) {
                        return;
                    }
                    Blog blog = new Blog();
                    blog.setCoverid(Long.valueOf(resultGuids[0]));
                    blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));
                    Toast.makeText(getActivity(), R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();

                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_ITEM_TO_BLOG_NAME) {
            if (resultCode == Activity.RESULT_OK) {
                if (activityResultData.getExtras() != null) {
                    Log.info(TAG_LOG, () -> "Saving blog name");
                    String newBlogName = activityResultData.getExtras().getString("NEW_BLOG_NAME");
                    String newBlogUrl = activityResultData.getExtras().getString("NEW_BLOG_URL");
                    if(newBlogName != null){
                        this.currentName = newBlogName;
                    }
                    if(newBlogUrl != null){
                        this.currentUrl = newBlogUrl;
                    }

                }
            }
        }
    }

    /**
     * Offers the cached blog URL as plain text through a chooser, with a toast while the link is
     * being prepared. Request code SHARE_BLOG makes the result emit ActionCompletedIntent.
     */
    private void internalShareLink() {
        if (!hasNetwork()) {
            return;
        }
        ToastUtils.showToastMessageForLocalizationKey("share_get_link_preparing_link");
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentUrl);
        startActivityForResult(Intent.createChooser(sharingIntent, getResources().getString(R.string.label_menu_share_via)), SHARE_BLOG);

    }


    /**
     * Opens a single-item gallery picker; the chosen item continues in onActivityResult under
     * REQUEST_CODE_PICK_ITEM_TO_ADD_POST.
     */
    private void addBlogPost() {
        if (!hasNetwork()) {
            return;
        }
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.returnAlsoGuids = true;
        config.doneActionMessage = getResources().getString(R.string.create_blog_post_selection_title);
        String pageTitle = getResources().getString(R.string.create_blog_post_selection_button);
        config.pageTitleSupplier = (stringId) -> pageTitle;

        Intent pickIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
        pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        startActivityForResult(pickIntent, REQUEST_CODE_PICK_ITEM_TO_ADD_POST);
    }

    /**
     * The edit screen receives the cached name and URL, and its result updates the same fields.
     */
    private void promptChangeBlogName() {
        if (!hasNetwork()) {
            return;
        }
        Intent intent = new Intent(getActivity(), EditBlogNameActivity.class);
        intent.putExtra("CURRENT_NAME",currentName);
        intent.putExtra("CURRENT_URL",currentUrl);
        startActivityForResult(intent, REQUEST_CODE_PICK_ITEM_TO_BLOG_NAME);
    }

    /**
     * Opens a single-item gallery picker for the cover; the result is saved in onActivityResult
     * under REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER.
     */
    private void promptSetCover() {
        if (!hasNetwork()) {
            return;
        }
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.returnAlsoGuids = true;
        config.doneActionMessage = getResources().getString(R.string.blog_set_cover);
        String pageTitle = getResources().getString(R.string.blog_edit_blogcover);
        config.pageTitleSupplier = (stringId) -> pageTitle;

        Intent pickIntent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
        pickIntent.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        startActivityForResult(pickIntent, REQUEST_CODE_PICK_ITEM_TO_BLOG_COVER);
    }

    /**
     * Gates each network action: the no-connection text is passed along with the check, and
     * callers return early when it reports false.
     */
    private boolean hasNetwork() {
        boolean connectionAvailable = displayManager.isConnectionAvailableOrDisplayMessage(getResources().getString(R.string.no_connection_toast));
        return connectionAvailable;
    }

    /**
     * Prefills the dialog with the tagline shown now, up to 255 characters. OK saves a Blog that
     * carries only the new tagline and shows a saving toast; cancel passes no callback.
     */
    public void promptSaveTaglineDialog() {
        if (!hasNetwork()) {
            return;
        }
        final String currentTagline = tagline.getText().toString();
        final String title = getResources().getString(R.string.blog_edit_tagline);
        final String ok = getResources().getString(R.string.blog_save_action);
        final String cancel = getResources().getString(R.string.blogpost_cancel_action);
        DialogManager.EditTextCallback okCallBack = (String newValue) -> {
            Blog blog = new Blog();
            blog.setTagLine(newValue);
            blogPublicSubject.onNext(BlogPostListIntent.SaveBlogInfoIntent.create(blog));
            Toast.makeText(getActivity(), R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
        };
        dialogManager.showEditTextDialog(getActivity(), title, currentTagline, false, ok, okCallBack, cancel, null,
                new InputFilter[]{new InputFilter.LengthFilter(255)});
    }

    /**
     * getContext is non-null here because onCreate runs after the fragment is attached; the image
     * loader receives the application context.
     */
    private void injectDependencies() {
        this.displayManager = CompositionRoot.getDisplayManager();
        this.imageLoader = CompositionRoot.getImageLoader(getContext().getApplicationContext());
        this.imageUrlProvider = CompositionRoot.getImageUrlProvider();
        this.dialogManager = CompositionRoot.getDialogManager();
        this.navigationManager = CompositionRoot.getNavigationManager();
        this.galleryItemUtil = CompositionRoot.getGalleryItemUtil();
        this.networkStatus = CompositionRoot.getNetworkStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The listener exists only after setupAdapter has run, so changes before the first post
        // list appears are not forwarded.
        if (recyclerViewLayoutChangeListener != null) {
            recyclerViewLayoutChangeListener.onConfigurationChanged(config);
        }
    }

    /**
     * Sends one monitoring event per tag, each with the tag and a localized action label, and only
     * when the list is non-empty and monitoring is enabled and allowed. Example: two tags send two
     * events.
     */
    private void reporBlogPostToMonitor(List<String> tags) {
        if(tags != null && tags.size() > 0 && (Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation())) {
            final Localization localization = Controller.getInstance().getLocalization();
            for (String  tag : tags) {
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put(MonitorReporterUtils.Extra.ITEM.toString(), tag );
                extras.put(MonitorReporterUtils.Extra.ACTION.toString(), localization.getLanguage("monitor_tag_blog_post"));
                MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.BLOG_SCREEN_WITH_ACTION.toString(), extras);
            }
        }
    }
}
