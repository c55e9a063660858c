/*
 * Builds the option menu for one label, either into an activity's options menu or into a
 * standalone row menu drawn by an action menu presenter. Both paths share the same steps:
 * getMenuOptions picks menu resources from the label's origin and type, menuInflate inflates them
 * in that order, and updateMenuItemsAccordingly localizes the rename and delete titles and shows
 * or hides the members, add, remove-share and montage items. Row menus also get a callback that
 * routes each selected item id to the CommonLabelActions controller. The montage visibility stream
 * is built once per provider and reused by every menu it updates.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.client.controller.CommonLabelActions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LabelsMenuProvider {

    private static final String TAG_LOG = LabelsMenuProvider.class.getSimpleName();

    /**
     * Parallel to LABEL_MENU_ITEM_TITLES: the item at index i here is retitled with the
     * localization key at index i there, so both arrays must keep the same length and order.
     */
    private final static int[] LABEL_MENU_ITEMS = new int[]{
            R.id.menu_label_rename,
            R.id.menu_label_delete
    };

    private final static String[] LABEL_MENU_ITEM_TITLES = new String[]{
            "label_view_menu_rename",
            "label_view_menu_delete"
    };

    /**
     * Used to build row menus and their presenter; inflateActivityMenu also casts it to Activity,
     * so that path needs an activity context.
     */
    private Context context;
    private final Label label;
    private CommonLabelActions commonLabelActionsController;

    //Flag indicating if the label sharing menu is available
    private boolean isLabelSharingAvailable;

    /**
     * Built lazily by getMontageFeatureObservable, then shared by every menu this provider
     * updates.
     */
    private Observable<Boolean> montageFeatureActive;

    public LabelsMenuProvider(@NonNull Context context,
                              @NonNull Label label,
                              CommonLabelActions commonLabelActionsController,
                              boolean isLabelSharingAvailable) {
        this.context = context;
        this.label = label;
        this.commonLabelActionsController = commonLabelActionsController;
        this.isLabelSharingAvailable = isLabelSharingAvailable;
    }

    /**
     * The label type comes from the label argument, while the origin and sharing checks read the
     * constructor's label field. The montage item is removed last, after updateMontagesLabelMenu
     * has subscribed to it, so an activity menu never shows montage playback.
     */
    public void inflateActivityMenu(@NonNull Menu menu, Label label) {
        menuInflate(getMenuOptions(label.getLabelType()), menu, getMenuActivityInflater());
        updateMenuItemsAccordingly(menu, label.getLabelType());
        menu.removeItem(R.id.menu_label_play_montage);
    }

    /**
     * Each title key is looked up together with the label type. Items that the inflated resources
     * do not contain are skipped, because findItem returns null for them.
     */
    private void updateMenuItemsAccordingly(@NonNull Menu menu, @NonNull String labelType) {
        Localization localization = Controller.getInstance().getLocalization();

        for (int i = 0; i < LABEL_MENU_ITEMS.length; i++) {
            MenuItem menuItem = menu.findItem(LABEL_MENU_ITEMS[i]);
            if (menuItem != null) {
                menuItem.setTitle(localization.getLanguageWithSuffixes(LABEL_MENU_ITEM_TITLES[i], labelType));
            }
        }
        //Adjust visibility of the optional menu items
        updateCollaborativeLabelMenu(menu);
        updateAddItemsForJoinedLabel(menu);
        updateMontagesLabelMenu(menu);
        updateRemoveShareMenu(menu);
    }

    private void updateMontagesLabelMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_label_play_montage);
        if (item != null) {
            // The item starts hidden because the stream begins with false, and it is shown once
            // the feature check reports true; visibility is set on the main thread, and stream
            // errors are only logged.
            getMontageFeatureObservable()
                    .takeUntil(visible -> item == null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            item::setVisible,
                            throwable -> Log.error(TAG_LOG, () -> "error changing visibility of montage feature", throwable)
                    );
        }
    }

    /**
     * startWith(false) gives each subscriber an immediate hidden state, distinctUntilChanged drops
     * repeats so false,true,true changes visibility only twice, and cache lets later menus share
     * one upstream check and replay the values already emitted.
     */
    private Observable<Boolean> getMontageFeatureObservable() {
        if (montageFeatureActive == null) {
            montageFeatureActive = new MontagesFeatureCompat()
                    .isMontageFeatureSupported()
                    .startWith(false)
                    //Emit only when the value changes
                    .distinctUntilChanged()
                    .cache();
        }
        return montageFeatureActive;
    }

    /**
     * The members item is shown only while collaborative labels are enabled: for a default-origin
     * label only if it has been shared, for a shared-origin label always. Any other origin keeps
     * it hidden.
     */
    private void updateCollaborativeLabelMenu(Menu menu) {

        boolean isCollaborativeLabelEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();

        boolean showCollaborativeOption = false;

        if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            showCollaborativeOption = isCollaborativeLabelEnabled && label.haveBeenShared();
        } else if (label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
            showCollaborativeOption = isCollaborativeLabelEnabled && label.getOrigin().equals(Labels.Origin.SHARED.toString());
        }

        MenuItem menuItem = menu.findItem(R.id.menu_label_view_members);
        if (menuItem != null) {
            menuItem.setVisible(showCollaborativeOption);
        }
    }

    /**
     * Only shared-origin labels are touched; for the others, the add item keeps the visibility its
     * menu resource gives it. For shared labels it shows only when collaborative labels are
     * enabled and the label is collaborative.
     */
    private void updateAddItemsForJoinedLabel(Menu menu) {
        if (!label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
            return;
        }

        boolean isCollaborativeLabelEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();

        boolean showAddOption = isCollaborativeLabelEnabled && label.isCollaborative();

        MenuItem menuItem = menu.findItem(R.id.menu_label_addto);
        if (menuItem != null) {
            menuItem.setVisible(showAddOption);
        }
    }


    /**
     * Unlike the other helpers, this ignores origin: any label that has been shared gets the
     * remove-share item while the feature is enabled.
     */
    private void updateRemoveShareMenu(Menu menu) {
        boolean isCollaborativeLabelEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();
        //Show remove option if label has been shared.
        boolean showRemoveOption = isCollaborativeLabelEnabled && label.haveBeenShared();

        MenuItem menuItem = menu.findItem(R.id.menu_label_remove_share);
        if (menuItem != null) {
            menuItem.setVisible(showRemoveOption);
        }
    }

    /**
     * Gets the list of menus to be inflated depending on the label type.
     *
     * @param labelType type of the Label.
     * @return menu to inflate.
     */
    @NonNull
    private List<LabelMenu> getMenuOptions(@NonNull String labelType) {
        // Examples: a shared gallery label gives [JOINED, MONTAGE_PLAY]; a non-shared gallery
        // label with sharing available gives [SHAREABLE, MONTAGE_PLAY, CHANGE_COVER, COMMON]; a
        // non-shared docs label without sharing gives [COMMON]. An unmatched type adds nothing in
        // the switch. A null type makes the string switch throw, which is logged and returned as
        // null, and menuInflate treats null as nothing to inflate.
        try {
            List<LabelMenu> menuList = new ArrayList<>();
            //check if we need to interact with shared label a different menu.
            if (label != null && Labels.Origin.from(label.getOrigin()) == Labels.Origin.SHARED) {
                menuList.add(LabelMenu.JOINED_MENU);
                if ("gallery".equals(labelType)) {
                    menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
                }
                //show menu
                return menuList;
            }
            // Add the share options if label sharing is available
            if (isLabelSharingAvailable) {
                menuList.add(LabelMenu.SHAREABLE_MENU);
            }
            //add menus by label type
            switch (labelType) {
                case "gallery":
                    menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
                    menuList.add(LabelMenu.CHANGE_COVER_MENU);
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
                case "docs":
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
                case "music":
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
            }
            return menuList;
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error getting the menu of the label", e);
            }
            return null;
        }
    }

    /**
     * Returns a presenter attached to a new MenuBuilder that holds this label's menu. The
     * labelType argument chooses the menus, while the origin checks still use the field label. The
     * row may span the screen width and show at most menuRowItems items, with a slot reserved for
     * the overflow button.
     */
    public PublicActionMenuPresenter inflateLabelRowMenu(@NonNull String labelType, int menuRowItems) {
        MenuBuilder menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(getLabelRowMenuCallback(label));

        PublicActionMenuPresenter actionMenuPresenter = new PublicActionMenuPresenter(context);
        actionMenuPresenter.setReserveOverflow(true);
        //Set row width
        actionMenuPresenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        actionMenuPresenter.setItemLimit(menuRowItems);

        MenuInflater menuRowInflate = getMenuRowInflater();

        menuInflate(getMenuOptions(labelType), menuBuilder, menuRowInflate);
        updateMenuItemsAccordingly(menuBuilder, labelType);

        menuBuilder.addMenuPresenter(actionMenuPresenter, context);
        return actionMenuPresenter;
    }

    /**
     * Without a controller there is no callback, so selecting a row item is not handled. Otherwise
     * each known item id calls one controller action with this label and reports the selection as
     * handled. The members item instead opens the members screen, passing the label id under
     * EXTRA_LABEL_ID. Unknown ids return false.
     */
    private MenuBuilder.Callback getLabelRowMenuCallback(final Label label) {
        if (commonLabelActionsController == null) {
            return null;
        }

        return new MenuBuilder.Callback() {

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_label_rename:
                        commonLabelActionsController.promptLabelName(label);
                        return true;
                    case R.id.menu_label_delete:
                        commonLabelActionsController.removeLabel(label);
                        return true;
                    case R.id.menu_label_addto:
                        commonLabelActionsController.addToLaunchPicker(label);
                        return true;
                    case R.id.menu_label_setcover:
                        commonLabelActionsController.setCoverLaunchPicker(label);
                        return true;
                    case R.id.menu_label_play_montage:
                        commonLabelActionsController.playLabelMontage(label);
                        return true;
                    case R.id.menu_label_remove_share:
                        commonLabelActionsController.removeShareLabel(label);
                        return true;
                    case R.id.menu_label_share_via:
                        commonLabelActionsController.shareLink(label);
                        return true;
                    case R.id.menu_label_get_link:
                        commonLabelActionsController.getLink(label);
                        return true;
                    case R.id.menu_label_view_members:
                        Map<String, Object> params = new Hashtable<>();
                        params.put("EXTRA_LABEL_ID", label.getId());
                        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, params);
                        return true;
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * Each resource is inflated into the same menu in list order, so later resources add to the
     * items of earlier ones. A null list inflates nothing.
     */
    private void menuInflate(@Nullable List<LabelMenu> menuList, @NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (menuList == null) {
            return;
        }
        for (LabelMenu labelMenu : menuList) {
            inflater.inflate(labelMenu.getMenuId(), menu);
        }
    }

    @NonNull
    private MenuInflater getMenuRowInflater() {
        return new SupportMenuInflater(context);
    }

    @NonNull
    private MenuInflater getMenuActivityInflater() {
        // A context that is not an Activity makes this cast throw ClassCastException.
        return ((Activity) context).getMenuInflater();
    }


    /**
     * Each constant names one menu resource; getMenuOptions combines several of them for one
     * label.
     */
    private enum LabelMenu {

        COMMON_MENU(R.menu.menu_editable_label_view),
        SHAREABLE_MENU(R.menu.menu_editable_shareable_label_view),
        CHANGE_COVER_MENU(R.menu.menu_albums_editable_label_view),
        MONTAGE_PLAY_MENU(R.menu.menu_play_montage_label_view),
        JOINED_MENU(R.menu.menu_joined_label);

        private int menuId;

        LabelMenu(int menuId) {
            this.menuId = menuId;
        }

        public int getMenuId() {
            return menuId;
        }
    }


}
