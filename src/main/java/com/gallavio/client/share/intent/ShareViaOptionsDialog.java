/*
 * Decides which ways to share a set of items are offered, based on their total size, their count
 * and the plugin they belong to, then either shows a native multiple-choice dialog or runs the
 * full-size share at once. Each choice becomes a Runnable that builds a ShareVia for the same ids
 * and plugin, so with() must be called before showIfNeeded(). Full-size sharing goes through the
 * bandwidth saver controller, which decides whether the transfer may go ahead.
 */
package com.gallavio.client.share.intent;

import android.content.Context;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.share.common.Utils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;

import java.util.List;

public class ShareViaOptionsDialog {

    private static final Long DEFAULT_SIZE_THRESHOLD = 10485760L; // 10MB
    private static final Integer DEFAULT_COUNT_THRESHOLD = 250;

    public static ShareViaOptionsDialog from(Screen screen, Controller controller) {
        return new ShareViaOptionsDialog(
                screen,
                controller.getDisplayManager(),
                controller,
                DEFAULT_SIZE_THRESHOLD,
                DEFAULT_COUNT_THRESHOLD
        );
    }

    /**
     * Stores the ids and plugin that every later label and Runnable reads from the fields; calling
     * it again after options are shown changes what those Runnables share.
     */
    public ShareViaOptionsDialog with(List<Long> itemsIds, RefreshablePlugin refreshablePlugin) {
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        return this;
    }

    protected ShareViaOptionsDialog(
            Screen screen,
            DisplayManager displayManager,
            Controller controller,
            long itemsSizeThreshold,
            int itemsCountThreshold) {
        this.screen = screen;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = displayManager;
        this.itemsSizeThreshold = itemsSizeThreshold;
        this.itemsCountThreshold = itemsCountThreshold;
    }

    /**
     * Blocks the calling thread until the total size is known. Worked cases with the default
     * thresholds: 12 MB over 300 items with preview support offers low-res and full size; 12 MB
     * over 40 items without previews offers full size and link; 5 MB of files-plugin items, 40 of
     * them, offers full size and link; 5 MB from any other plugin shares full size with no dialog.
     */
    public void showIfNeeded() {
        Long itemsSize = Utils.computeTotalItemsSize(itemsIds, refreshablePlugin).blockingGet();
        Integer itemsCount = itemsIds.size();
        if (itemsSize > itemsSizeThreshold) {
            if (refreshablePlugin.supportPreviewsWhenSharingItems()) {
                // Strict comparison: with the default of 250, exactly 250 items already count as
                // too many, so the link option is dropped.
                if (itemsCount < itemsCountThreshold) {
                    showOptions(
                            ShareOption.LowRes,
                            ShareOption.FullSize,
                            ShareOption.Link
                    );
                } else {
                    showOptions(
                            ShareOption.LowRes,
                            ShareOption.FullSize
                    );
                }
            } else {
                if (itemsCount < itemsCountThreshold) {
                    showOptions(
                            ShareOption.FullSize,
                            ShareOption.Link
                    );
                } else {
                    computeShareOptionRunnable(ShareOption.FullSize).run();
                }
            }
        } else {
            if (refreshablePlugin.getId() == RefreshablePluginManager.FILES_ID) {
                if (itemsCount < itemsCountThreshold) {
                    showOptions(
                            ShareOption.FullSize,
                            ShareOption.Link
                    );
                } else {
                    computeShareOptionRunnable(ShareOption.FullSize).run();
                }
            } else {
                computeShareOptionRunnable(ShareOption.FullSize).run();
            }
        }
    }

    /**
     * Labels and Runnables are built index by index, so the dialog pairs each name with the action
     * at the same position.
     */
    private void showOptions(ShareOption... options) {
        String[] names = new String[options.length];
        Runnable[] runnables = new Runnable[options.length];

        for (int i = 0; i < options.length; i++) {
            ShareOption option = options[i];
            names[i] = computeShareOptionLabel(option);
            runnables[i] = computeShareOptionRunnable(option);
        }

        displayManager.nativeMultiOptionDialog(
                controller,
                localization.getLanguage("native_share_link_or_content"),
                names,
                runnables
        );
    }

    // private members

    private String computeShareOptionLabel(ShareOption shareOption) {
        switch (shareOption) {
            case LowRes: return localization.getLanguage("native_share_option_low_resolution");
            case Link: return localization.getLanguage("native_share_option_link");
            case FullSize: return formatOriginalSizeOptionLabel();
        }
        return null;
    }

    private Runnable computeShareOptionRunnable(ShareOption shareOption) {
        switch (shareOption) {
            case LowRes: return lowResOptionRunnable();
            case Link: return linkToItemsOptionRunnable();
            case FullSize: return fullSizeOptionRunnable();
        }
        return null;
    }

    /**
     * Puts the human-readable total size into the translated template at its ${SIZE} placeholder;
     * it computes the size again and blocks until it is known.
     */
    private String formatOriginalSizeOptionLabel() {
        return StringUtil.replaceAll(
                localization.getLanguage("native_share_option_original"),
                "${SIZE}",
                StringUtil.getFileSizeAsHuman(Utils.computeTotalItemsSize(itemsIds, refreshablePlugin).blockingGet())
        );
    }

    private Runnable lowResOptionRunnable() {
        return () -> ShareVia
                .from((Context) screen, controller)
                .withLowResItems(itemsIds, refreshablePlugin)
                .show();
    }

    private Runnable fullSizeOptionRunnable() {
        // The task ignores its retry flag and always starts a fresh full-size share.
        BandwidthSaverController.ContinueTask task = new BandwidthSaverController.ContinueTask() {
            @Override
            public void run(boolean retry) {
                ShareVia.from((Context) screen, controller)
                        .withFullSizeItems(itemsIds, refreshablePlugin)
                        .show();
            }

            @Override
            public boolean transfersItemsBiggerThan(long bytes) {
                // Compares the size of the remote items, not the total, against the byte limit the
                // bandwidth saver asks about; blocks until that size is known.
                return Utils.computeRemoteItemsSize(itemsIds, refreshablePlugin).blockingGet() > bytes;
            }
        };

        // The Runnable hands the task to the bandwidth saver controller instead of sharing
        // directly; the share happens when that controller calls the task's run.
        return () -> controller.getBandwidthSaverController().performTaskUnderBandwidthSaverControl(
                screen,
                task,
                true,
                false,
                false
        );
    }

    private Runnable linkToItemsOptionRunnable() {
        return () -> ShareVia
                .from((Context) screen, controller)
                .withItemsLink(itemsIds, refreshablePlugin)
                .show();
    }

    // utils

    private enum ShareOption {
        LowRes, FullSize, Link
    }

    // attributes

    private final Screen screen;
    private final Controller controller;
    private final Localization localization;
    private final DisplayManager displayManager;
    /**
     * Totals above this many bytes take the large-content branch of showIfNeeded.
     */
    private final Long itemsSizeThreshold;
    /**
     * Item counts at or above this drop the link option, or skip the dialog where full size would
     * be the only choice.
     */
    private final Integer itemsCountThreshold;

    private List<Long> itemsIds;
    private RefreshablePlugin refreshablePlugin;
}
