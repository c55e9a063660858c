/*
 * Builds the share submenu for the pic of the day and carries out four share routes: native share
 * sheet, copy link, family hub and blog. Each route first checks for a connection. It then asks
 * PicOfTheDayManager to import the pic for sharing asynchronously and goes on only if the item id
 * is not null. The blog entry is added hidden and is shown once an Rx query finds a blog, which
 * sets the shared isBlogEnabled flag on the main thread. Every submenu item sends its clicks to
 * the listener passed in, so that listener decides which share method runs.
 */
package com.gallavio.android.controller.picoftheday;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;

import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.PostToBlogHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.share.intent.ShareVia;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class PicOfTheDayShareController {

    private final Screen containerScreen;
    private final Controller controller;
    private final MenuItem.OnMenuItemClickListener itemClickListener;

    private final PicOfTheDayManager picOfTheDayManager;
    private final FamilyHubActionHandler familyHubActionHandler;

    /**
     * Starts false, so the blog entry stays hidden until a query finds a blog. The value lasts
     * across later setupShareSubmenu calls on the same instance, so a rebuilt menu shows the entry
     * at once.
     */
    private boolean isBlogEnabled = false;

    public PicOfTheDayShareController(Screen containerScreen,
            MenuItem.OnMenuItemClickListener itemClickListener,
            PicOfTheDayManager picOfTheDayManager,
            Controller controller) {

        this.containerScreen = containerScreen;
        this.itemClickListener = itemClickListener;
        this.controller = controller;
        this.picOfTheDayManager = picOfTheDayManager;
        this.familyHubActionHandler = new FamilyHubActionHandler(controller);
    }

    public void setupShareSubmenu(MenuItem menuItem) {

        // Clearing first keeps repeated setup calls from duplicating entries.
        menuItem.getSubMenu().clear();

        menuAppendPostToBlog(menuItem.getSubMenu());
        menuAppendPostToFamily(menuItem.getSubMenu());

        // containerScreen is cast to Context here and to Activity for the blog route, so it must
        // be an Activity.
        ShareSubmenuHelper.setupShareMenu(menuItem, (Context) containerScreen);
        // Listeners are attached last so that every item in the submenu gets the listener,
        // including any the helper adds.
        setupShareSubmenuHandlers(menuItem);
    }

    private void menuAppendPostToBlog(SubMenu menu) {

        // Check blog availability. If there is a blog defined, then enable the menu.
        MenuItem miPost = menu.add(0, R.id.menuid_post_to_blog, 0, getPostToBlogHubMenuItemTitle());
        miPost.setIcon(R.drawable.sidemenu_blog);

        // Applies the current flag at once. If the server lacks the blog feature, no query runs
        // and the entry keeps this state.
        setBlogMenuVisibility(miPost);
        if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST)) {
            updateBlogMenuVisibility(miPost);
        }
    }

    private void updateBlogMenuVisibility(MenuItem miPost) {

        // isEmpty yields true when there is no blog, and any error is also mapped to true, so a
        // failed lookup hides the entry.
        CompositionRoot.getBlogDomain()
                .getBlog()
                .isEmpty()
                .onErrorReturnItem(Boolean.TRUE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataEmpty -> {
                    // Runs on the main thread, so the flag and the menu item are only changed
                    // there.
                    isBlogEnabled = !dataEmpty;
                    setBlogMenuVisibility(miPost);
                }, RXUtils.LOG_ERROR);
    }

    private void setBlogMenuVisibility(MenuItem miPost) {
        miPost.setVisible(isBlogEnabled);
    }

    protected String getPostToBlogHubMenuItemTitle() {
        return Controller.getInstance().getLocalization().getLanguage("blogpost_post_to_blog");
    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return Controller.getInstance().getLocalization().getLanguage("family_btnPostToFamilyHub");
    }

    private void menuAppendPostToFamily(SubMenu menu) {
        // Without a family, the entry is never added rather than added hidden.
        if (FamilyHelper.getInstance().familyExists()) {
            MenuItem miPost = menu.add(0, R.id.menuid_post_to_family, 0, getPostToFamilyHubMenuItemTitle());
            miPost.setIcon(R.drawable.ic_action_menu_pin);
        }
    }

    public void shareWithNativeApp() {

        // Without a connection, nothing is imported and the share does not happen.
        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {

            picOfTheDayManager.importPicOfTheDayForSharingAsync(item -> {
                // A null item from the import ends the share silently.
                if (item != null) {
                    ShareVia.from((Context) containerScreen, controller)
                            .withFullSizeItem(item, getGalleryPlugin())
                            .show();
                }
            });
        }
    }

    public void shareWithGetLink() {

        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {

            picOfTheDayManager.importPicOfTheDayForSharingAsync(item -> {
                if (item != null) {
                    CopyLink.from(controller)
                            .withItem(item, getGalleryPlugin())
                            .toClipboard();
                }
            });
        }
    }

    public void shareWithFamily() {

        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {

            picOfTheDayManager.importPicOfTheDayForSharingAsync(item -> {
                if (item != null) {
                    // The family post is handed to handleFamilyShare, which runs it on the main
                    // thread.
                    handleFamilyShare(item);
                }
            });
        }
    }

    public void shareWithBlog() {

        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {

            picOfTheDayManager.importPicOfTheDayForSharingAsync(item -> {
                if (item != null) {

                    DisplayManager displayManager = controller.getDisplayManager();
                    Localization localization = controller.getLocalization();
                    // This route fetches the gallery plugin with getRefreshablePlugin, while the
                    // other routes use getSourcePlugin through getGalleryPlugin.
                    RefreshablePlugin mediaPlugin = controller
                            .getRefreshablePluginManager()
                            .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

                    new PostToBlogHandler(displayManager, localization)
                            .postItemsToBlog(
                                    Collections.singleton(item),
                                    mediaPlugin,
                                    (Activity)containerScreen);
                }
            });
        }
    }

    private void setupShareSubmenuHandlers(MenuItem shareMenuItem) {
        // getSubMenu is read again on each pass, and the loop covers every item present when it
        // runs.
        for (int i = 0; i < shareMenuItem.getSubMenu().size(); ++i) {
            shareMenuItem.getSubMenu().getItem(i).setOnMenuItemClickListener(itemClickListener);
        }
    }

    private void handleShareOption(ShareDialogOption option, Long item) {
        // A null option is ignored, so nothing is reported or shared.
        if (option == null) {
            return;
        }

        Vector<Long> itemsToShare = new Vector<>();
        itemsToShare.add(item);

        // The share is reported to the monitor before the option's click handler runs with the
        // one-element vector.
        reportShareToMonitor(item);
        option.onClick(itemsToShare);
    }

    private void handleFamilyShare(Long item) {

        // The Vector is built inside the posted task, so the whole family post runs on the main
        // thread.
        runActionOnUiThread(() -> {
            Vector<Long> itemsToShare = new Vector<>();
            itemsToShare.add(item);
            familyHubActionHandler.postItemsToFamilyHub(
                    itemsToShare,
                    getGalleryPlugin(),
                    containerScreen);
        });
    }

    private void runActionOnUiThread(Runnable action) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(action);
    }

    private void reportShareToMonitor(Long item) {

        Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, getGalleryPlugin().getMetadataTable());
        // If there is no metadata row for the item, no event is reported.
        if (itemTuple == null) {
            return;
        }

        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                controller.getLocalization().getLanguageWithSource("monitor_tag_name", getGalleryPlugin().getTag()));

        String origin = itemTuple.getStringField(itemTuple.getColIndexOrThrow("origin"));
        // The cloud extra is the item's origin field after MonitorReporterUtils normalizes it.
        String cloud = MonitorReporterUtils.normalizeCloudValue(origin);
        extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), cloud);

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.SHARE.toString(), extras);
    }

    private RefreshablePlugin getGalleryPlugin() {
        // Looked up on every call instead of cached, so each use gets the plugin currently
        // registered under the gallery id.
        return controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
    }
}
