/*
 * Shows the family source either as a tabbed pager of shared items, as an empty screen, or as an
 * empty screen with a create-family placeholder, depending on whether a family exists and has
 * items. updateFragmentsView is the single refresh point: resume, unhide, bus messages and
 * metadata changes all lead to it, usually posted to the UI thread, and it also acts on a pending
 * invite token, invalidates the options menu and refreshes the tab list. The options menu follows
 * the same family state, and picking items goes through a network check, an item picker activity
 * and onActivityResult, which posts the chosen ids to the family hub and reports them to the
 * monitor. Invite and leave/delete handlers are registered in onResume and removed in onPause; the
 * model-change handler is registered when the view is created and removed in onDestroy.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.activities.FamilyCreateFragment;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.controller.AndroidFamilyJoinerController;
import com.gallavio.client.controller.AbstractSourcePagerViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilySourcePagerViewController;
import com.gallavio.client.controller.MetadataChangeListener;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Acts both as a bus handler for family messages and as a metadata listener that resyncs the empty
 * screen with the item count.
 */
public class FamilySourcePagerView extends AndroidSourcePagerView implements MetadataChangeListener, BusMessageHandler {

  private static final String TAG_LOG = FamilySourcePagerView.class.getSimpleName();

  /**
   * Matched in onActivityResult so that only results from the item picker started here are
   * handled.
   */
  private static final int REQUEST_CODE_PICK_FROM_SOURCE = 2;

  private Controller globalController;
  private Localization localization;

  private FrameLayout familyCreateContainer;
  private View mainView;
  /**
   * When true at view creation, onCreateView runs a refresh and clears the flag.
   */
  private boolean wasResumed = false;

  /**
   * Takes the global controller and localization from AppInitializer and starts a background
   * refresh of family members and enabled status.
   */
  public FamilySourcePagerView() {
    Context androidContext = getContainerActivity();
    AppInitializer appInitializer = AppInitializer.i(androidContext);
    globalController = appInitializer.getController();
    localization = appInitializer.getLocalization();
    updateFamilyStatus();
  }

  /**
   * Passes the family plugin id as the pager argument, so instances meant for the family source
   * should come from this factory rather than the bare constructor.
   */
  public static FamilySourcePagerView getNewInstance() {
    FamilySourcePagerView view = new FamilySourcePagerView();
    Bundle args = new Bundle();
    args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.FAMILY_ID);
    view.setArguments(args);
    return view;
  }

  /**
   * Hands this view to the family controller together with the plugin and the global controller.
   */
  @Override
  protected AbstractSourcePagerViewController createSourcePagerViewController(RefreshablePlugin refreshablePlugin,
                                                                              Controller globalController) {
    return new FamilySourcePagerViewController(
        refreshablePlugin, globalController,this);
  }

  /**
   * Three menu states: no family hides pin-to-family and multiselect, a family with items shows
   * both, and a family without items shows both and also rebuilds the pin submenu. In every state
   * the Chromecast item is hidden and the view-connection item is removed.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (!familyExists()) {
      setupMenuNoFamily(menu);
    } else if (familyHasElements()) {
      setupMenuWithFamilyWithItems(menu);
    } else {
      setupMenuWithFamilyNoItems(menu);
    }
    MenuItem chromecastItem = menu.findItem(R.id.media_route_menu_item_chromecast);
    if (chromecastItem != null) {
      chromecastItem.setVisible(false);
    }
    if(menu.findItem(R.id.menuid_viewconnection) != null){
      menu.removeItem(R.id.menuid_viewconnection);
    }
  }

  /**
   * Asks the pager controller for its total element count; any count above zero counts as having
   * items.
   */
  private boolean familyHasElements() {
    return sourcePagerViewController.getTotalElementCount() > 0;
  }

  private void setupMenuNoFamily(Menu menu) {
    MenuItem switchSelectionItem = menu.findItem(R.id.menuid_enter_multiselect);
    MenuItem pickSourceFilesItem = menu.findItem(R.id.menuid_pin_to_family);
    if(pickSourceFilesItem != null){
      pickSourceFilesItem.setVisible(false);
    }
    if (switchSelectionItem != null) {
      switchSelectionItem.setVisible(false);
    }
  }

  /**
   * Only the empty-family state fills the pin submenu; with items, selecting pin-to-family opens
   * the picker for the current tab directly.
   */
  private void setupMenuWithFamilyNoItems(Menu menu) {
    setupMenuWithFamilyWithItems(menu);
    MenuItem pickSourceFilesItem = menu.findItem(R.id.menuid_pin_to_family);
    if (pickSourceFilesItem != null) {
      setupPinToFamilyMenu(pickSourceFilesItem);
    }
  }

  private void setupMenuWithFamilyWithItems(Menu menu) {
    MenuItem switchSelectionItem = menu.findItem(R.id.menuid_enter_multiselect);
    MenuItem pickSourceFiles = menu.findItem(R.id.menuid_pin_to_family);
    if(pickSourceFiles != null) {
      pickSourceFiles.setVisible(true);
    }
    if (switchSelectionItem != null) {
      switchSelectionItem.setVisible(true);
    }
  }

  /**
   * Adds one submenu entry per plugin that supports posting, with the plugin id as group and a
   * files or gallery menu id as item id, so a tap arrives in onOptionsItemSelected. For example,
   * the files plugin gets menuid_pick_source_files and opens the picker filtered by FILES_ID.
   */
  public void setupPinToFamilyMenu(MenuItem pickSourceFilesItem) {
    SubMenu subMenu = pickSourceFilesItem.getSubMenu();
    // Clearing first keeps entries from piling up, since the menu is prepared again on every
    // invalidation.
    subMenu.clear();
    Controller controller = Controller.getInstance();

    for (Integer enabledSourceId : getPostToFamilyEnabledSources()) {
      RefreshablePlugin plugin = controller.getRefreshablePluginManager().getRefreshablePlugin(enabledSourceId);
      subMenu.add(plugin.getId(), getSelectiveUploadMenuId(plugin), 0, plugin.getLabel());
    }
  }

  /**
   * Walks every registered plugin and keeps the ids of those that support posting to the family
   * hub, in enumeration order.
   */
  private Vector<Integer> getPostToFamilyEnabledSources() {
    Vector<Integer> enabledSources = new Vector<Integer>();
    Enumeration<RefreshablePlugin> refreshablePlugins = globalController.getRefreshablePluginManager().getRefreshablePlugins();
    while (refreshablePlugins.hasMoreElements()) {
      RefreshablePlugin plugin = refreshablePlugins.nextElement();
      if (plugin.getSupportsPostToFamilyHub()) {
        enabledSources.addElement(plugin.getId());
      }
    }
    return enabledSources;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The Chromecast action provider still gets the route selector here, although
    // onPrepareOptionsMenu hides that item.
    inflater.inflate(R.menu.menu_family, menu);
    ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item_chromecast)))
        .setRouteSelector(ChromecastController.getInstance().getmMediaRouteSelector());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Each new view gets a fresh create-family placeholder, which also registers the model-change
    // handler.
    mainView = super.onCreateView(inflater, container, savedInstanceState);
    inflateCreateFamilyFragment(mainView);
    if (wasResumed) {
      updateFragmentsView();
      wasResumed = false;
    }
    return mainView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
    }

    // Files and gallery entries open the picker for that plugin. Pin-to-family opens it for the
    // current tab's plugin only when the family has items; otherwise the tap is consumed and the
    // submenu is shown. Returning true keeps the base class from handling these ids.
    switch (item.getItemId()) {
      case R.id.menuid_pick_source_files: {

        checkConnectionAndLaunchPickItemActivity(RefreshablePluginManager.FILES_ID);
        return true;
      }
      case R.id.menuid_pick_source_gallery: {
        checkConnectionAndLaunchPickItemActivity(RefreshablePluginManager.GALLERY_ID);
        return true;
      }
      case R.id.menuid_pin_to_family: {
        if(familyHasElements()){
          checkConnectionAndLaunchPickItemActivity(
              ((FamilySourcePagerViewController) sourcePagerViewController).getRefreshablePluginIdForCurrentTab(
                  mViewPager.getCurrentItem()));
        }
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Any plugin other than files maps to the gallery entry.
   */
  private static int getSelectiveUploadMenuId(RefreshablePlugin plugin) {
    return plugin.getId() == RefreshablePluginManager.FILES_ID ? R.id.menuid_pick_source_files : R.id.menuid_pick_source_gallery;
  }

  private void updateFamilyStatus(){
    // The family status update runs on a new thread, so the constructor does not wait for it.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
      }
    });
    thread.start();
  }

  /**
   * The placeholder sits inside the empty-screen container, so the empty screen is shown together
   * with it.
   */
  private void showFamilyCreateFragment() {
    if(familyCreateContainer != null) {
      familyCreateContainer.setVisibility(View.VISIBLE);
    }
    showEmptyScreen();
  }

  /**
   * Also brings back the tabs and pager, so a family with no items still shows the pager instead
   * of the empty screen.
   */
  private void hideFamilyCreateFragment() {
    if(familyCreateContainer != null) {
      familyCreateContainer.setVisibility(View.GONE);
    }
    hideEmptyScreen();

  }

  private void showEmptyScreen() {
    hideTabs();
    mViewPager.setVisibility(View.GONE);
    getEmptyScreenView().setVisibility(View.VISIBLE);
  }

  /**
   * Needs mainView, which is set only in onCreateView; callers before that would fail.
   */
  private ViewGroup getEmptyScreenView() {
    return mainView.findViewById(R.id.family_empty_view_pager);
  }

  private void hideEmptyScreen() {
    showTabs();
    mViewPager.setVisibility(View.VISIBLE);
    getEmptyScreenView().setVisibility(View.GONE);
  }

  /**
   * When offline, a toast is shown and no picker is started.
   */
  private void checkConnectionAndLaunchPickItemActivity(int pluginFilterId) {
    if(isNetworkConnected()) {
      launchPickItemActivity(pluginFilterId);
    } else {
      showNoConnectionToast();
    }
  }

  private void showNoConnectionToast() {
    // Posted to the UI thread so it can be called from any thread.
    runOnUIThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private boolean familyExists(){
    return FamilyHelper.getInstance().familyExists();
  }

  /**
   * When the fragment has no container activity the runnable is dropped, so callbacks arriving
   * after detach do nothing.
   */
  public void runOnUIThread(Runnable runnable) {
    if (getContainerActivity() != null){
      getContainerActivity().runOnUiThread(runnable);
    }
  }

  /*
  This pager does not run on a separate thread.
   */
  @Override
  public boolean runOnSeparateThread() {
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the join prompt and removes the handlers added in onResume, so these messages are not
    // handled while paused.
    AndroidFamilyJoinerController.from(getView(), (Screen) getActivity()).setVisible(false);
    Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    Bus.getInstance().unregisterMessageHandler(FamilyLeaveOrDeleteMessage.class, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
    Bus.getInstance().registerMessageHandler(FamilyLeaveOrDeleteMessage.class, this);
    // The post-to-family tip is shown only when a family already exists.
    if(FamilyHelper.getInstance().familyExists()) {
      JITTipsController jitTipsController = new JITTipsController();
      jitTipsController.showJitTips(getContainerActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT, JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
    }
    // The refresh is skipped unless the fragment is attached, not hidden and its root view is
    // visible.
    if(canUpdateFragmentsView()) {
      updateFragmentsView();
    }
  }

  private boolean canUpdateFragmentsView() {
    boolean isSourceVisible = getView() != null && getView().getVisibility() == View.VISIBLE;
    return isAdded() && !isHidden() && isSourceVisible;
  }

  /**
   * Items are checked before family existence: with items, the pager is shown; a family without
   * items hides the placeholder and shows the pager; no family shows the placeholder over the
   * empty screen.
   */
  protected void updateFragmentsView() {

    if(familyHasElements()) {
      hideEmptyScreen();
    } else if(familyExists()) {
      hideFamilyCreateFragment();
    } else {
      showFamilyCreateFragment();
    }

    // Runs on every refresh, so a pending invite token is acted on whenever the screen refreshes.
    handleFamilyInvitation();

    FragmentActivity activity = getActivity();
    // The activity may be null if the user has already left the screen.
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
    // Refreshes the tab list after the visibility changes above.
    sourcePagerViewController.updateTabRecyclerView();
  }

  /**
   * Used when the member count changes: besides refreshing, it jumps to the controller's initial
   * tab and may show the tip again.
   */
  private void updateTabAndView() {
    updateFragmentsView();
    setCurrentTab(sourcePagerViewController.getInitialItem());
    if(FamilyHelper.getInstance().familyExists()) {
      JITTipsController jitTipsController = new JITTipsController();
      jitTipsController.showJitTips(getContainerActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT, JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
    }
  }

  private void handleFamilyInvitation() {
    String inviteToken = FamilyHelper.getInstance().getPendingFamilyInviteToken();
    // Nothing happens for a null or empty token.
    if (StringUtil.isNotNullNorEmpty(inviteToken)) {
      IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.getNewInstance();
      if (introduceYourselfUtil.isIntroduceScreenToShow()) {
        // The stored token is removed before the introduce screen is shown; the lambda has already
        // captured it, so a successful introduce step still joins with it.
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        Runnable joinFamilyOnSuccess = () -> joinFamilyWithoutQuestion(inviteToken);

        introduceYourselfUtil.showIntroduceYourselfForAction(
            (Screen) getActivity(),
            133,
            joinFamilyOnSuccess,
            IntroduceYourselfUtil.getExtrasForJoinFamily());
      } else {
        // When no introduce screen is needed, the join controller asks the user before joining.
        joinFamilyWithQuestion(inviteToken);
      }
    }
  }

  private void joinFamilyWithoutQuestion(String inviteToken) {
    AndroidFamilyJoinerController.from(getView(), (Screen) getActivity())
        .handleJoinImmediately(inviteToken);
  }

  private void joinFamilyWithQuestion(String inviteToken) {
    AndroidFamilyJoinerController.from(getView(), (Screen) getActivity())
        .handleJoinWithQuestion(inviteToken);
  }

  /**
   * Sends the plugin id as an extra; the chosen item ids come back in onActivityResult under
   * REQUEST_CODE_PICK_FROM_SOURCE.
   */
  private void launchPickItemActivity(int pluginFilterId) {
    Intent i = new Intent(getActivity(), AndroidPickItemsFromSource.class);
    i.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, pluginFilterId);
    startActivityForResult(i, REQUEST_CODE_PICK_FROM_SOURCE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results and other request codes are passed only to the base class.
    if ((resultCode == Activity.RESULT_OK) && requestCode == REQUEST_CODE_PICK_FROM_SOURCE) {
      Bundle extras = data.getExtras();
      long[] longArray = extras.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
      // If the result lacks a plugin id, the gallery plugin is assumed.
      int pluginId = data.getIntExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
      RefreshablePlugin refreshablePlugin = globalController.getRefreshablePluginManager().getRefreshablePlugin(pluginId);
      Vector<Long> selectedItems = AndroidUtils.convertLongArray(longArray);
      FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(globalController);
      actionHandler.postItemsToFamilyHub(selectedItems, refreshablePlugin, (Screen) getContainerActivity());
      reportPostToFamilyToMonitor(refreshablePlugin, selectedItems);
    }
  }

  /**
   * Looks up each item's media_type in the plugin's metadata table, maps it to a media-type plugin
   * tag and keeps distinct non-null tags, then sends one monitor event per tag. For example, four
   * items of two media types with different tags give two events, not four.
   */
  private void reportPostToFamilyToMonitor(RefreshablePlugin plugin, List<Long> selectedItems) {
    List<String> tagList = new ArrayList<>();
    for(Long itemGuid : selectedItems) {
      Tuple itemMetaData = MediaMetadataUtils.retrieveItemTuple(
          itemGuid, plugin.getMetadataTable());
      String mediaType = itemMetaData.getStringField(itemMetaData.getColIndexOrThrow("media_type"));
      String tag = MediaTypePluginManager.getMediaTypePlugin(mediaType).getTag();
      if (tag != null && !tagList.contains(tag)) {
        tagList.add(tag);
      }
    }
    for(String tag : tagList) {
      MonitorReporterUtils.reportEvent(localization.getLanguage(
          "monitor_tag_family_hub"), createHashmapToReportPostToFamily(tag));
    }
  }

  /**
   * Builds the event extras: a localized family-post action and the media-type tag as the item.
   */
  private HashMap<String, String> createHashmapToReportPostToFamily(String tag){
    HashMap<String, String> mapOfValues = new HashMap<>();
    mapOfValues.put(
        MonitorReporterUtils.Extra.ACTION.toString(),
        localization.getLanguage("monitor_tag_family_post"));
    mapOfValues.put(
        MonitorReporterUtils.Extra.ITEM.toString(),
        tag);
    return mapOfValues;
  }

  private boolean isNetworkConnected() {
    return PlatformFactory.createNetworkStatus().isConnected();
  }

  @Override
  public void receiveMessage(BusMessage message) {

    // All UI work is posted to the UI thread, since bus messages can arrive on other threads.
    if(message instanceof FamilyModelChangeBusMessage) {
      if (Log.isLoggable(Log.DEBUG)) {
        Log.debug(TAG_LOG, "FamilyModelChange message received from AndroidFamilyView. Updating view.");
      }
      FamilyModelChangeBusMessage castedMessage = (FamilyModelChangeBusMessage) message;
      // Same member count only refreshes; a changed count also resets the current tab.
      if (castedMessage.getNewModel().getMembers().size() == castedMessage.getOldModel().getMembers().size()) {
        runOnUIThread(() -> updateFragmentsView());
      } else {
        runOnUIThread(() -> updateTabAndView());
      }
    } else if(message instanceof FamilyInvitesMessage) {
      // Only code 0 shows the success message; other codes are ignored here.
      if (((FamilyInvitesMessage) message).getCode() == 0) {
        runOnUIThread(() -> onInviteSuccess());
      }
    } else if(message instanceof FamilyLeaveOrDeleteMessage) {
      runOnUIThread(() -> updateFragmentsView());
    }
  }

  /**
   * Shows the localized invites-sent message through the display manager.
   */
  private void onInviteSuccess() {
    String msg = Controller.getInstance().getLocalization().getLanguage("family_invites_sent_successful");
    Controller.getInstance().getDisplayManager().showMessage((Screen) getActivity(), msg);
  }

  private void inflateCreateFamilyFragment(View mainView) {
    ViewGroup parent = mainView.findViewById(R.id.family_empty_view_pager);
    // The placeholder layout is inflated into the empty-screen container, and its create-family
    // container then gets a new FamilyCreateFragment through the child fragment manager.
    View createContainer = View.inflate(getContainerActivity(), R.layout.vwfamilyviewplaceholder, parent);
    familyCreateContainer = createContainer.findViewById(R.id.familyviewplaceholder_create_family_container);
    getChildFragmentManager().beginTransaction()
        .replace(R.id.familyviewplaceholder_create_family_container, new FamilyCreateFragment()).commit();
    Bus familyBus = Bus.getInstance();
    familyBus.registerMessageHandler(FamilyModelChangeBusMessage.class, this);
  }

  /**
   * Removes the model-change and invite handlers and the controller's bus listener; the
   * leave/delete handler is already removed in onPause.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
    Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    ((FamilySourcePagerViewController) sourcePagerViewController).unregisterBusListener();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Refreshes only when the fragment becomes visible.
    if (!hidden) {
      updateFragmentsView();
    }
  }

  /**
   * The empty screen should be visible exactly when there are no items, so equal flags mean the
   * screen is out of sync. For example, the first item arriving while the empty screen shows gives
   * true equals true, and a refresh is posted to the view's thread.
   */
  @Override
  public void metadataChanged() {
    boolean familyHasElements = familyHasElements();
    boolean emptyScreenVisible = isEmptyScreenVisible();
    if(familyHasElements == emptyScreenVisible) {
      getView().post(() -> updateFragmentsView());
    }
  }

  private boolean isEmptyScreenVisible() {
    return getEmptyScreenView().getVisibility() == View.VISIBLE;
  }
}
