/*
 * An abstract activity that shows the items of one label in a single-page ViewPager and offers
 * label actions from the toolbar menu. The label's id, name and origin come from the launching
 * intent's extras, and each action looks the label up again by that id through Labels. Adding
 * items opens AndroidPickItemsFromSource for a result, and the returned item ids go to
 * LabelActionsHandler.addToLabel. The members screen is opened through the display manager for a
 * result, and an OK result from it hides this screen. The MontagePlayerController is created in
 * onCreate and released in onDestroy, and subclasses supply the grid layout type.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.Hashtable;
import java.util.Map;

import javax.inject.Inject;

public abstract class AndroidLabelCollectionScreen extends ScreenBasicFragmentActivity
        implements MontagePlayer, LabelActionsView {

    private static final String TAG_LOG = AndroidLabelCollectionScreen.class.getSimpleName();

    /**
     * Request codes let onActivityResult tell apart results from the item picker and from the
     * members screen.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 1;

    private static final int REQUEST_CODE_MANAGE_COLLABORATION = 2;

    /**
     * Stays null until onCreateOptionsMenu runs, so showMontageFeature must check it before use.
     */
    private MenuItem montageMenuItem;

    /**
     * Filled during injectComponent; the pager adapter needs it when it builds its page.
     */
    @Inject
    LabelCollectionFactory labelCollectionFactory;

    private MontagePlayerController montagePlayerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the toolbar and view pager lookups below, or
        // findViewById would find nothing.
        setContentView(getSourceFilteredViewResorce());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getLabelName());
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Runs after setContentView because loadViewPager finds the pager by id in that layout.
        loadViewPager();

        // The controller gets this activity as its MontagePlayer, so montage visibility changes
        // come back through showMontageFeature.
        montagePlayerController = new MontagePlayerController(this);
    }

    @Override
    public void showMontageFeature(boolean show) {
        // A call made before the menu exists is dropped, and the value is not kept for later.
        if (montageMenuItem != null) {
            montageMenuItem.setVisible(show);
        }
    }

    @Override
    public void showMontageHint(boolean show) {
        // Nothing to show
    }

    @Override
    protected void onResume(){
        super.onResume();
        Intent intent = getIntent();
        // Opening from a user notification goes straight to the members screen. The extra is
        // removed and the intent's extras replaced so that a later onResume, such as on return
        // from that screen, does not open it a second time.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE")
                && intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE")
                            .equals("USER_NOTIFICATION_TYPE")) {

            Bundle extras = intent.getExtras();
            extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
            intent.replaceExtras(extras);
            openMembersScreen();

        }
    }

    protected void loadViewPager() {
        ((ViewPager)findViewById(R.id.actsourcefiltered_view_pager))
                .setAdapter(createAdapter());
    }

    private PagerAdapter createAdapter() {
        // The label id is read once, when the adapter is made, and the adapter keeps it for
        // building its page.
        return new SectionsPagerAdapter(getLabelId(), getSupportFragmentManager());
    }

    @Override
    protected void injectComponent(AppComponent component) {
        component.inject(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // If the stored id no longer resolves to a label, no label items are inflated, and
        // findItem below returns null so montage visibility calls are ignored.
        Label label = new Labels().getLabelByGuid(getLabelId());

        if (label != null) {
            LabelsMenuProvider labelsMenuProvider = new LabelsMenuProvider(this, label, null, false);
            labelsMenuProvider.inflateActivityMenu(menu, label);
        }

        montageMenuItem = menu.findItem(R.id.menu_label_play_montage);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_label_addto:
                Label aLabel = new Labels().getLabelByGuid(
                        getLabelId());
                launchPickItemActivity(aLabel, LaunchPickItemOptions.ADDTO);
                return true;

            case R.id.menu_label_view_members:
                openMembersScreen();
                return true;

            case R.id.menu_label_leave:
                Label label = new Labels().getLabelByGuid(
                        getLabelId());
                // Leaving uses the same refreshable plugin as adding. The lambda passed in hides
                // this screen through the display manager.
                SourcePlugin plugin = getRefreshablePluginForLabel(label);
                LabelActionsHandler labelController =
                        new LabelActionsHandler(Controller.getInstance(), plugin, this);
                labelController.askConfirmationAndLeaveLabel(label,
                        () -> Controller.getInstance().getDisplayManager().hideScreen(this));
                return true;

            case R.id.menu_label_play_montage:
                playMontage();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void playMontage() {

        // Montage playback passes no plugin, unlike the add and leave actions.
        new LabelActionsHandler(Controller.getInstance(), null, this)
                .playMontage(new Labels().getLabelByGuid(getLabelId()));

    }

    @Override
    public void promptLabelName(Label label) {
        Log.info(TAG_LOG, () -> "promptLabelName not supported for Collaborative Labels");
    }

    @Override
    public void launchPickItemActivity(Label label, LaunchPickItemOptions options) {

        // Only ADDTO does anything here; SETCOVER and any other option are just logged.
        if (LaunchPickItemOptions.SETCOVER.equals(options)) {
            Log.info(TAG_LOG, () -> "setCover not supported for Collaborative Labels");

        } else  if (LaunchPickItemOptions.ADDTO.equals(options)) {
            // hasNetwork shows the no-connection message itself, so this branch only has to
            // return.
            if (!hasNetwork()) {
                Log.info(TAG_LOG, () -> "There is no network connection: cannot add items to label");
                return;
            }
            final Intent intent = new Intent(this, AndroidPickItemsFromSource.class);

            SourcePlugin plugin = getRefreshablePluginForLabel(label);
            // The picker gets the plugin id so it can list items from that label's source.
            intent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID,
                    plugin.getId());
            startActivityForResult(intent, REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO);

        } else {
            Log.info(TAG_LOG, () -> "Options not supported");
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. For the picker, the chosen item ids come back as a long
        // array under RESULT_ITEM_IDS. For the members screen, an OK result hides this screen.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO) {
                final Bundle extras = data.getExtras();
                long[] items = extras.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                addToLabel(items);
            } else if (requestCode == REQUEST_CODE_MANAGE_COLLABORATION) {
                Controller.getInstance().getDisplayManager().hideScreen((Screen) getUiScreen());
            }
        }
    }

    private void addToLabel(long[] pictures) {
        Label label = new Labels().getLabelByGuid(getLabelId());
        SourcePlugin plugin = getRefreshablePluginForLabel(label);
        LabelActionsHandler labelController =
                new LabelActionsHandler(Controller.getInstance(), plugin, this);
        labelController.addToLabel(AndroidUtils.convertLongArray(pictures), label, false);
    }

    protected abstract ThumbnailsGridView.LayoutType getLayoutType();

    protected int getSourceFilteredViewResorce() {
        return R.layout.actsourcefilteredview;
    }

    /**
     * The id doubles as the guid passed to Labels.getLabelByGuid throughout this class.
     */
    protected String getLabelId() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ID");
    }

    protected String getLabelName() {
        return getIntent().getExtras().getString("EXTRA_LABEL_NAME");
    }

    protected String getLabelOrigin() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ORIGIN");
    }

    protected boolean isSharedLabel() {
        // Comparing the constant to the value gives false, not an exception, when the origin extra
        // is missing.
        return Labels.Origin.SHARED.toString().equals(getLabelOrigin());
    }

    protected String getSharedLabelGuid() {
        // For example, a label with origin SHARED returns its id, and any other origin returns
        // null.
        return isSharedLabel() ? getLabelId() : null;
    }

    protected boolean hasNetwork() {
        // Returns true when a connection is available; otherwise it shows the localized
        // no_connection_toast text and returns false.
        return Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(
                this, Controller.getInstance().getLocalization().getLanguage("no_connection_toast"));
    }

    private SourcePlugin getRefreshablePluginForLabel(Label label) {
        return new Labels().getSourcePluginForLabel(
                Controller.getInstance().getRefreshablePluginManager(), label);
    }

    private void openMembersScreen() {
        Label label = new Labels().getLabelByGuid(getLabelId());

        Map<String, Object> parameters = new Hashtable<>();
        // The key matches the extra name this class reads, and the request code sends the result
        // back to onActivityResult.
        parameters.put("EXTRA_LABEL_ID", label.getId());

        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID,
                parameters, REQUEST_CODE_MANAGE_COLLABORATION, (Screen) getUiScreen());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller created in onCreate.
        montagePlayerController.onDestroy();
    }

    /**
     * A one-page adapter that builds the label's collection fragment on first request and then
     * reuses it.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final String labelId;

        private Fragment fragment;

        public SectionsPagerAdapter(String labelId, FragmentManager fm) {
            super(fm);
            this.labelId = labelId;
        }

        public Fragment getFragment(){
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 1, so only position 0 is expected; any other position gives null.
            if(position != 0){
                return null;
            }
            Fragment fragment = null;
            try {
                // The first call registers a new collection and builds the fragment with its id
                // and the subclass layout type. Later calls return the cached fragment without
                // registering again.
                if(this.fragment == null) {
                    fragment = AndroidSharedLabelCollectionView
                            .createNew()
                            .withCollectionId(
                                    registerCollection())
                            .withLayoutType(getLayoutType());
                    this.fragment = fragment;
                }
                else{
                    fragment = this.fragment;
                }
                return fragment;
            } catch (Exception e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Unable to get the fragment", e);
                }
            }
            return null;
        }

        private long registerCollection() throws Exception {

            // The factory gets the label id and whether the label is shared, and the long returned
            // by CollectionProvider becomes the fragment's collection id.
            return CollectionProvider.clearAndRegisterNewCollection(
                    labelCollectionFactory.createNew(labelId, isSharedLabel()));
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
