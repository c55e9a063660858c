/*
 * Builds the highlights page as one RecyclerView fed by a wrapper that stacks several adapters:
 * transfer progress, a single high-priority "today" hint, the pic of the day card, the highlight
 * labels, the first-highlight card and a list of lower-priority feature hints. createAdapter
 * creates every one of these adapters and the wrapper, so the empty-view check and
 * getRecyclerViewAdapter depend on it having run. Lifecycle callbacks and three bus message types
 * trigger refreshes of the hints and the pic of the day. Swipe gestures are routed by the
 * wrapper's view type to handlers that record the dismissal in the discard or first-highlight
 * repositories and then reload the affected rows.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.adapter.FirstHighlightCardViewAdapter;
import com.gallavio.android.activities.adapter.LabelViewHolder;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.PicOfTheDayCardViewAdapter;
import com.gallavio.android.activities.adapter.SecureStuffAdapter;
import com.gallavio.android.adapters.HighlightsFeatureHintAdapter;
import com.gallavio.android.adapters.TransferViewAdapter;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.AndroidHighlightsViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DailyHintsProvider;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.FirstHighlightInfo;
import com.gallavio.client.controller.HighlightSavedMessage;
import com.gallavio.client.controller.HighlightsViewController;
import com.gallavio.client.controller.HintsProvider;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.controller.NewTodayFeatureMessage;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.PicOfTheDayUpdateUIMessage;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.HighlightsView;
import com.gallavio.client.ui.view.PicOfTheDayView;
import com.gallavio.dal.BlogAvailabilityRepository;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.DiscardedTodayFeatureRepository;
import com.gallavio.dal.FirstHighlightRepository;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.util.Log;
import com.gallavio.util.OptionalUtils;
import com.gallavio.util.RXUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the highlights view, the pic of the day view, a monitored screen and a bus listener,
 * with all four roles served by the adapters built in createAdapter.
 */
public class HighlightsFragment extends LabelsFragment implements Monitorable,
        HighlightsView, PicOfTheDayView, BusMessageHandler {

    private final static String TAG_LOG = HighlightsFragment.class.getSimpleName();

    /**
     * Read from the composition root in onCreate and handed to the transfer adapter in
     * createAdapter.
     */
    private Configuration configuration;

    private FirstHighlightCardViewAdapter firstHighlightAdapter;
    private PicOfTheDayCardViewAdapter picOfTheDayCardViewAdapter;
    /**
     * Handed back to the superclass from createAdapter as the labels adapter, although the
     * RecyclerView itself shows completeAdapter.
     */
    private HighlightsRVAdapter labelsAdapter;
    /**
     * Wraps all the row adapters in a fixed order; the RecyclerView, the empty-view check and the
     * swipe dispatcher all read positions and view types from this wrapper.
     */
    private MultipleRVAdapterWrapper completeAdapter;
    /**
     * Holds the low-priority hint list shown after the first-highlight card; updateFUSButtonText
     * looks up the free-up-space hint in it.
     */
    private HighlightsFeatureHintAdapter highlightsFeatureHintAdapter;
    /**
     * A second instance of the same hint adapter, holding at most one hint, the high-priority
     * today hint, placed just below the transfer row.
     */
    private HighlightsFeatureHintAdapter todayNotificationAdapter;

    @NonNull
    @Override
    protected LabelsViewController createLabelsViewController() {
        // Builds the highlights-specific controller; getHighlightsViewController, onResume and
        // onDestroy cast labelsViewController back to this type.
        return new AndroidHighlightsViewController(this, (Screen) getContainerUiScreen());
    }

    @Override
    protected boolean isEmptyViewVisible() {
        // The page counts as empty both when the wrapper has no rows and when its only row is an
        // upload or download progress row.
        return isOnlyUploadOrDownloadViewVisible() ||
                completeAdapter.getItemCount() == 0;
    }

    private boolean isOnlyUploadOrDownloadViewVisible() {
        // With exactly one row, that row is checked for a transfer view type; two or more rows, or
        // zero rows, give false here.
        if (completeAdapter.getItemCount() == 1) {
            int itemViewType = completeAdapter.getItemViewType(0);
            return itemViewType == TransferViewAdapter.VIEW_TYPE_DOWNLOAD || itemViewType == TransferViewAdapter.VIEW_TYPE_UPLOAD;
        }

        return false;
    }

    private HighlightsViewController getHighlightsViewController() {
        // Relies on createLabelsViewController having supplied a HighlightsViewController
        // implementation.
        return (HighlightsViewController) labelsViewController;
    }

    @Override
    protected void setupRecyclerView(View rootView) {
        super.setupRecyclerView(rootView);
        // Runs after the superclass setup because setupSwipeToDismiss attaches its touch helper to
        // labelsRecyclerView.
        setupSwipeToDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = CompositionRoot.getConfiguration();
        Bus bus = Bus.getInstance();
        // The three message types registered here are unregistered with the same classes in
        // onDestroy, and receiveMessage dispatches on them.
        bus.registerMessageHandler(HighlightSavedMessage.class, this);
        bus.registerMessageHandler(PicOfTheDayUpdateUIMessage.class, this);
        bus.registerMessageHandler(NewTodayFeatureMessage.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the server supports blogs this refreshes the hints again once the blog check
        // answers; the updateHints call below refreshes them right away without waiting.
        updateBlogAvailabilityStatusAndHints();
        // Opens a highlight if the activity was started from a highlight notification.
        handleTapOnNotification();
        Log.debug(TAG_LOG, () -> "[ON RESUME] print a discarded repository snapshot: "
                + DiscardedFeatureRepository.getInstance()
                .getDiscardedFeatures().toString());
        Log.debug(TAG_LOG, () -> "[ON RESUME] print a high priority discarded repository snapshot: "
                + DiscardedTodayFeatureRepository.getInstance()
                .getDiscardedFeatures().toString());
        updateHints();
        ((AndroidHighlightsViewController) labelsViewController).startToObserverFusChanges();
    }

    private void updateBlogAvailabilityStatusAndHints() {
        // Without blog support on the server, no request is made and the stored blog flag is not
        // changed here.
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST)) {
            // The subscription joins the fragment's disposables; an emitted blog maps to true, the
            // completion callback maps to false, and errors are only logged, leaving the stored
            // flag as it was.
            cd().add(CompositionRoot.getBlogDomain()
                    .getBlog()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blog -> handleBlogResponse(true),
                            RXUtils.LOG_ERROR,
                            () -> handleBlogResponse(false)));
        }
    }

    private void handleBlogResponse(boolean blogExists) {
        // Stores the flag in the shared repository, then rebuilds both hint lists.
        setBlogExists(blogExists);
        updateHints();
    }

    private void setBlogExists(boolean blogExists) {
        BlogAvailabilityRepository.getInstance().setBlogExists(blogExists);
    }

    private void updateHints() {
        // Both updates are asynchronous and independent, so their results may reach the adapters
        // in either order.
        updateTodayNotification();
        updateFeatureHints();
    }

    @Override
    public void updateFUSButtonText(String freeUpSpace) {
        // Looks up the free-up-space hint among the low-priority hints; a found hint gets the new
        // button text and the completion callback redraws the hint list.
        highlightsFeatureHintAdapter.getHintById(NotificationTriggerFactory.Type.EXPAND_PHONE)
                .subscribe(hint -> this.setFUSButton(hint, freeUpSpace),
                        RXUtils.LOG_ERROR,
                        () -> highlightsFeatureHintAdapter.notifyDataSetChanged());

    }

    private void setFUSButton(HighlightsFeatureHintAdapter.FeatureHint hint, String freeUpSpace) {
        // Localized base label for the free-up-space button, optionally followed by the amount
        // passed in.
        String freeUpSpaceLabel = Controller.getInstance().getLocalization().getLanguage(
                "highlight_fh_button__freeup");
        hint.setButtonText((!"".equals(freeUpSpace)) ?
                freeUpSpaceLabel + " " +freeUpSpace : freeUpSpaceLabel);
    }

    @Override
    public void onDestroy() {
        Bus bus = Bus.getInstance();
        // Unregisters the same three message types registered in onCreate, and stops the FUS
        // observation that onResume starts, before the superclass tears down.
        bus.unregisterMessageHandler(HighlightSavedMessage.class, this);
        bus.unregisterMessageHandler(PicOfTheDayUpdateUIMessage.class, this);
        bus.unregisterMessageHandler(NewTodayFeatureMessage.class, this);
        ((AndroidHighlightsViewController) labelsViewController).stopToObserveFusChanges();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the highlights page items on top of the menu built by the superclass.
        inflater.inflate(R.menu.higlights_page, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item opens the search screen for the gallery plugin and consumes the click;
        // any other item goes to the superclass.
        if (item.getItemId() == R.id.menuid_new_search) {
            RefreshablePlugin refreshablePlugin =
                    Controller.getInstance().getRefreshablePluginManager()
                            .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            displayManager.showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, refreshablePlugin);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSwipeToDismiss() {
        // Dragging is disabled (no drag directions) and rows may be swiped left or right;
        // getSwipeDirs narrows this per row.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT |
                        ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        return true;
                    }

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder) {
                        // Secure stuff rows and transfer rows return 0 swipe directions, so they
                        // cannot be swiped at all.
                        if (viewHolder instanceof SecureStuffAdapter.SecureStuffViewHolder) {
                            return 0;
                        } else if(viewHolder instanceof TransferViewAdapter.TransferViewHolder) {
                            return 0;
                        } else {
                            return super.getSwipeDirs(recyclerView, viewHolder);
                        }
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                        // View types of the pic of the day, highlight, first highlight and daily hint cards
                        switch (labelsRecyclerView.getAdapter()
                                .getItemViewType(holder.getAdapterPosition())) {
                            // The view type is read from the wrapper at the swiped position and
                            // picks the handler; a type not listed here runs no handler.
                            case 72:
                                Log.debug(TAG_LOG, () -> "Handling pic of the day swipe.");
                                handlePicOfTheDaySwipe();
                                break;
                            case 89:
                                Log.debug(TAG_LOG, () -> "Handling highlight swipe.");
                                handleHighlightSwipe(holder);
                                break;
                            case 5498: {
                                Log.debug(TAG_LOG, () -> "Handling first highlight swipe");
                                handleFirstHighlightSwipe();
                                break;
                            }
                            case 99823: {
                                Log.debug(TAG_LOG, () -> "Handling daily highlight swipe.");
                                // For this view type the holder is cast to the hint view holder so
                                // the handler can read which hint was swiped.
                                handleDailyHighlightSwipe((HighlightsFeatureHintAdapter.HighlightsFeatureHintViewHolder) holder);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                            int actionState, boolean isCurrentlyActive) {
                        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                            // While swiping, the row fades with distance: for a 1000 px wide row
                            // dragged 250 px either way, alpha is 1 - 250/1000 = 0.75, and it
                            // reaches 0 at a full-width drag.
                            float width = viewHolder.itemView.getWidth();
                            float alpha = 1.0f - Math.abs(dX) / width;
                            viewHolder.itemView.setAlpha(alpha);
                            // The translation is set by hand here instead of through the default
                            // drawing, which is used for every other action state.
                            viewHolder.itemView.setTranslationX(dX);
                        } else {
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                                    actionState, isCurrentlyActive);                        }
                    }


                    private void handleHighlightSwipe(RecyclerView.ViewHolder holder) {
                        // The holder's label id is resolved through the global label store before
                        // removing it with an undo option on this screen.
                        LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
                        Label label = Controller.getInstance().getLabels().getLabel(labelViewHolder.labelId);
                        HighlightsViewController.removeLabelWithUndoOption(label,
                                (Screen) getContainerUiScreen());
                    }

                    private void handlePicOfTheDaySwipe() {
                        // A fresh discard controller is created for each swipe and discards the
                        // pic of the day with an undo option.
                        PicOfTheDayDiscardController discardController =
                                PicOfTheDayDiscardController.getNewInstance(
                                        (Screen) getContainerUiScreen()
                                );
                        discardController.discardWithUndo();
                    }

                    private void handleDailyHighlightSwipe(HighlightsFeatureHintAdapter.HighlightsFeatureHintViewHolder holder) {
                        // blockingGet waits on the calling thread for the current high-priority
                        // hint type so it can be compared with the swiped one.
                        NotificationTriggerFactory.Type highPriorityHintType =
                                getHintsProvider().getHighPriorityHint().blockingGet();
                        NotificationTriggerFactory.Type swipedHintType = holder.getType();
                        Log.debug(TAG_LOG, () -> "user swiped hint, input: swiped hint type " +
                                "- " + swipedHintType + ", high priority hint type - " + highPriorityHintType);
                        // A swiped hint that is today's high-priority hint and not yet discarded
                        // today is discarded in both repositories and both lists are rebuilt; e.g.
                        // swiping BLOG while BLOG is today's hint clears both rows. Any other
                        // swipe only adds it to the general discard repository and rebuilds the
                        // low-priority list.
                        if (swipedHintType.equals(highPriorityHintType) &&
                                !DiscardedTodayFeatureRepository.getInstance()
                                .isFeatureDiscarded(swipedHintType)) {
                            Log.debug(TAG_LOG, () -> "user swiped high priority hint, going " +
                                    "to discard it");
                            DiscardedTodayFeatureRepository.getInstance().discardFeature(swipedHintType);
                            DiscardedFeatureRepository.getInstance().discardFeature(swipedHintType);
                            updateTodayNotification();
                            updateFeatureHints();
                        } else {
                            Log.debug(TAG_LOG, () -> "user swiped hint, going to discard it. " +
                                    "Swiped hint type is a " + swipedHintType + " hint");
                            DiscardedFeatureRepository.getInstance().discardFeature(swipedHintType);
                            updateFeatureHints();
                        }
                        Log.debug(TAG_LOG, () -> "print a discarded repository snapshot: " +
                                DiscardedFeatureRepository.getInstance()
                                .getDiscardedFeatures().toString());
                        Log.debug(TAG_LOG, () -> "print a high priority discarded repository snapshot: " +
                                DiscardedTodayFeatureRepository.getInstance()
                                .getDiscardedFeatures().toString());
                    }

                    private void handleFirstHighlightSwipe() {
                        FirstHighlightRepository firstHighlightRepository = FirstHighlightRepository.getInstance();
                        // Takes only the first stored first-highlight value, replaces it with a
                        // dismissed copy and writes that back to the repository.
                        firstHighlightRepository.getFirstHighlight()
                                .firstElement()
                                .map(this::dismissFirstHighlight)
                                .flatMapCompletable(firstHighlightRepository::setFirstHighlight)
                                .subscribe();
                    }

                    private FirstHighlightInfo dismissFirstHighlight(FirstHighlightInfo firstHighlight) {
                        // Copies the cover item and date range unchanged and sets the final
                        // boolean argument to true.
                        return new FirstHighlightInfo(
                                firstHighlight.getcoverItem(),
                                firstHighlight.getStartDate(),
                                firstHighlight.getEndDate(),
                                true);
                    }
                };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(labelsRecyclerView);
    }

    @Override
    protected LabelsRVAdapter createAdapter() {
        // The order of addAdapter calls below fixes the row order: transfer, today hint, pic of
        // the day, labels, first highlight, low-priority hints.
        firstHighlightAdapter = new FirstHighlightCardViewAdapter(
                (Screen) getContainerUiScreen(), sourcePlugin);
        picOfTheDayCardViewAdapter = new PicOfTheDayCardViewAdapter((Screen) getContainerUiScreen());
        labelsAdapter = new HighlightsRVAdapter((Screen) getContainerUiScreen(),
                getHighlightsViewController(), sourcePlugin);

        completeAdapter = new MultipleRVAdapterWrapper();
        completeAdapter.addAdapter(new TransferViewAdapter((Screen) getContainerUiScreen(), getContext(), configuration));

        todayNotificationAdapter = new HighlightsFeatureHintAdapter(new ArrayList<>());
        completeAdapter.addAdapter(todayNotificationAdapter);

        // The pic of the day adapter is added with a false flag and only switched on by setActive
        // in updatePicOfTheDay's callback, once its data has arrived.
        completeAdapter.addAdapter(picOfTheDayCardViewAdapter, false);
        completeAdapter.addAdapter(labelsAdapter);
        completeAdapter.addAdapter(firstHighlightAdapter);

        highlightsFeatureHintAdapter = new HighlightsFeatureHintAdapter(new ArrayList<>());
        completeAdapter.addAdapter(highlightsFeatureHintAdapter);

        // The labels adapter is made active immediately so highlights show without waiting for
        // other data.
        completeAdapter.setActive(labelsAdapter, true);
        // Runs after picOfTheDayCardViewAdapter is assigned above, because updatePicOfTheDay does
        // nothing while that field is null.
        updatePicOfTheDay();
        firstHighlightAdapter.init();

        // The superclass receives only the labels adapter; the RecyclerView gets the whole wrapper
        // through getRecyclerViewAdapter.
        return labelsAdapter;
    }

    private Single<List<HighlightsFeatureHintAdapter.FeatureHint>> getHints() {
        // Flattens the provider's low-priority hint types into one FeatureHint each, keeping their
        // order, and collects them into a list.
        return getHintsProvider().getLowPriorityHints()
                .flatMapObservable(Observable::fromIterable)
                .map(type -> getFeatureHint(type))
                .toList();
    }

    private HintsProvider getHintsProvider() {
        // A new provider is created on every call, so this fragment keeps no hint state of its own
        // between calls.
        return new DailyHintsProvider();
    }

    private HighlightsFeatureHintAdapter.FeatureHint getFeatureHint(NotificationTriggerFactory
                                                                            .Type type) {
        Localization localization = Controller.getInstance().getLocalization();
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // Each hint type gets its own drawable, localized title, description and button text, plus
        // the action run when the button is tapped.
        switch (type) {
            case THIS_DEVICE:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.THIS_DEVICE,
                        R.drawable.highlight_fh_securestuff,
                        localization.getLanguage("highlight_fh_title__securestuff"),
                        localization.getLanguage("highlight_fh_description__securestuff"),
                        localization.getLanguage("highlight_fh_button__securestuff"),
                        () -> showSelectiveUpload());
            case FAMILY:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.FAMILY,
                        R.drawable.highlight_fh_family,
                        localization.getLanguage("highlight_fh_title__family"),
                        localization.getLanguage("highlight_fh_description__family"),
                        localization.getLanguage("highlight_fh_button__family"),
                        () -> displayManager.
                                showHomeScreen(RefreshablePluginManager.FAMILY_ID, false));
            case MY_CONNECTION:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.MY_CONNECTION,
                        R.drawable.highlight_fh_xcloud,
                        localization.getLanguage("highlight_fh_title__xcloud"),
                        localization.getLanguage("highlight_fh_description__xcloud"),
                        localization.getLanguage("highlight_fh_button__xcloud"),
                        () -> displayManager.showScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID));
            case ENABLE_FACE_CONSENT:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT,
                        R.drawable.highlight_fh_people,
                        localization.getLanguage("highlight_fh_title__people"),
                        localization.getLanguage("highlight_fh_description__people"),
                        localization.getLanguage("highlight_fh_button__people"),
                        () -> {
                            Bundle args = new Bundle();
                            args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
                            args.putBoolean("FACE_RECOGNITION_SHOW_DIALOG", true);
                            displayManager.showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, args);
                        });
            case BLOG:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.BLOG,
                        R.drawable.highlight_fh_blog,
                        localization.getLanguage("blog_notification_invitation_create_blog_title"),
                        localization.getLanguage("blog_notification_invitation_create_blog_subtitle"),
                        localization.getLanguage("blog_notification_invitation_create_blog_button"),
                        () -> startActivity(new Intent(getContext(), MainBlogActivity.class)));
            case EXPAND_PHONE:
                return new HighlightsFeatureHintAdapter.FeatureHint(
                        NotificationTriggerFactory.Type.EXPAND_PHONE,
                        R.drawable.highlight_fh_freeup,
                        localization.getLanguage("highlight_fh_title__freeup"),
                        localization.getLanguage("highlight_fh_description__freeup"),
                        localization.getLanguage("highlight_fh_button__freeup"),
                        () -> {
                            Bundle args = new Bundle();
                            args.putBoolean("should_force_flow", true);
                            displayManager.showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID, args);
                        });
        }

        // Any type not matched by the switch falls back to the secure stuff hint.
        return new HighlightsFeatureHintAdapter.FeatureHint(
                NotificationTriggerFactory.Type.THIS_DEVICE,
                R.drawable.highlight_fh_securestuff,
                localization.getLanguage("highlight_fh_title__securestuff"),
                localization.getLanguage("highlight_fh_description__securestuff"),
                localization.getLanguage("highlight_fh_button__securestuff"),
                () -> showSelectiveUpload());
    }

    private void showSelectiveUpload() {
        // The selective upload screen is opened for the gallery's source plugin.
        SourcePlugin sourcePlugin = Controller.getInstance()
                .getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        displayManager.showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, sourcePlugin);
    }

    @Override
    protected RecyclerView.Adapter getRecyclerViewAdapter() {
        // The RecyclerView shows the full wrapper rather than the labels adapter returned from
        // createAdapter.
        return completeAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the label picker, an OK result carries either a chosen label or a new label name; OK
        // with neither extra does nothing, and any other result code counts as cancel.
        switch (requestCode) {
            // Result of the label picker
            case AddToLabelHandler.PICK_LABEL_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                        Label label = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                        getHighlightsViewController().onLabelPickerResultSelected(label);
                    } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                        String labelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                        getHighlightsViewController().onLabelPickerResultCreated(labelName);
                    }
                } else {
                    getHighlightsViewController().onLabelPickerResultCanceled();
                }
                break;
        }
        // The superclass always sees the result, including request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resume() {
        super.resume();
        // Refreshes the pic of the day each time the screen is resumed.
        updatePicOfTheDay();
    }

    private void updateFeatureHints() {
        // The hint list is delivered on the main thread, replaces the adapter's items and then
        // recomputes the empty view; errors are only logged.
        getHints()
                .toObservable()
                .takeUntil(hints -> highlightsFeatureHintAdapter == null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        hints -> {
                            highlightsFeatureHintAdapter.setItems(hints);
                            updateEmptyViewVisibility();
                        },
                        exception -> Log.error(TAG_LOG, "error getting featrure hints ", exception));
    }

    private void updateTodayNotification() {
        // Maps the high-priority hint type to a FeatureHint and drops it if it was already
        // discarded today, so the list passed on holds zero or one hint; an empty list clears the
        // today row.
        getHintsProvider()
                .getHighPriorityHint()
                .map(type -> getFeatureHint(type))
                .filter(hint -> !DiscardedTodayFeatureRepository
                        .getInstance()
                        .isFeatureDiscarded(hint.getFeatureId()))
                .toObservable()
                .takeUntil(hints -> todayNotificationAdapter == null)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        hints -> {
                            todayNotificationAdapter.setItems(hints);
                            updateEmptyViewVisibility();
                        },
                        exception -> Log.error(TAG_LOG, "error getting today notification ", exception));
    }

    /**
     * Updates the pic of the day UI contained in this fragment
     */
    public void updatePicOfTheDay() {
        // Null until createAdapter runs, in which case nothing is refreshed; otherwise the loading
        // view follows the controller state before and after the asynchronous update.
        if (picOfTheDayCardViewAdapter != null) {
            setLoadingViewVisibility(labelsViewController.isLoading());
            picOfTheDayCardViewAdapter.requestUpdate(() -> {
                // Only once new data arrives is the pic of the day adapter activated and redrawn,
                // after which the empty view and loading view are recomputed.
                completeAdapter.setActive(picOfTheDayCardViewAdapter, true);
                picOfTheDayCardViewAdapter.notifyDataSetChanged();
                updateEmptyViewVisibility();
                setLoadingViewVisibility(labelsViewController.isLoading());
            });
        }
    }

    @Override
    public void reportSessionToMonitor() {
        final Controller controller = Controller.getInstance();

        final Map<String, String> params = new HashMap<>();
        // The monitor parameters mark the item as highlights.
        String contents = MonitorReporterUtils.Extra.HIGHLIGHTS.toString();
        params.put(MonitorReporterUtils.Extra.ITEM.toString(), contents);
        // The resume report is sent only when ifPresent receives a main screen from the supplier.
        OptionalUtils.fromNPESupplier(() -> {
            return Controller.getInstance().getMainScreenController().getMainScreen();
        })
        .ifPresent(activity -> {
            controller.getMonitor().onActivityResumed(
                activity, MonitorReporterUtils.ActivityOverride.SetsView.toString(), params);
        });
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        return false;
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // Saved highlights get a snackbar, pic of the day updates refresh that card, and a new
        // today feature rebuilds both hint lists; other message types are ignored.
        if (msg instanceof HighlightSavedMessage) {
            handleHighlightSave(((HighlightSavedMessage) msg).getOutput());
        } else if (msg instanceof PicOfTheDayUpdateUIMessage) {
            updatePicOfTheDay();
        } else if (msg instanceof NewTodayFeatureMessage) {
            updateTodayNotification();
            updateFeatureHints();
        }
    }

    private void handleHighlightSave(Label output) {
        // The snackbar's action opens the source-filtered view for the saved label.
        DisplayManager dm = controller.getDisplayManager();
        String notificationText = controller.getLocalization().getLanguage("highlights_saving_as_album");
        String actionText = controller.getLocalization().getLanguage("highlights_saving_as_album_action");
        Runnable action = () -> launchSourceFilteredView(output);
        dm.showSnackBar((Screen) getContainerUiScreen(), notificationText, actionText, action, null);
    }

    private void handleTapOnNotification() {
        try {
            // Any exception here, for example from a missing activity or intent, is caught and
            // logged so resuming continues.
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle == null) return;
            if (bundle.containsKey("HIGHLIGHT_ID_FROM_NOTIFICATION")) {
                long highlightId = bundle.getLong("HIGHLIGHT_ID_FROM_NOTIFICATION");
                // The id is removed and the extras written back so a later resume does not open
                // the same highlight again.
                bundle.remove("HIGHLIGHT_ID_FROM_NOTIFICATION");
                getActivity().getIntent().replaceExtras(bundle);
                Label label = controller.getLabels().getLabel(highlightId);
                // Highlights that no longer exist in the label store are skipped silently.
                if (label != null) {
                    getHighlightsViewController().onLabelClick(label);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error handling tap on highlight notification", e);
        }
    }

    @Override
    public boolean isPicOfTheDayLoading() {
        // Reports not loading before createAdapter has created the pic of the day adapter.
        if (picOfTheDayCardViewAdapter != null) {
            return picOfTheDayCardViewAdapter.isLoading();
        }
        return false;
    }

    @Override
    public boolean isPicOfTheDayVisible() {
        return picOfTheDayCardViewAdapter.isVisible();
    }
}
