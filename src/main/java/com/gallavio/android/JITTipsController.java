/*
 * Shows one-off tooltips over menu items, at most one per screen tag per day. Callers pass a tag
 * and the candidate tips. The controller checks the tag's last-shown time and picks a random tip
 * that has not been dismissed. After a one-second timer it anchors a tooltip to that tip's view on
 * the main thread, then records the time for the tag. Two values persist in the Store: a JSON map
 * from tag to last-shown millis, and the set of dismissed tip names that dismissJitTips adds to.
 */
package com.gallavio.android;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Store;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.google.gson.reflect.TypeToken;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JITTipsController {
    private static final String TAG_LOG = "JITTipsController";

    private Store store;

    private static final String STORE_KEY_JIT_SHOWN_TOOLTIPS = "STORE_KEY_JIT_SHOWN_TOOLTIPS";
    private static final String STORE_KEY_JIT_TOOLTIP_TIMESTAMP = "STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day. A tag shown at time T can show again at T +
     * 86,400,000.
     */
    private static final long JIT_MIN_DISTANCE = 24 * 60 * 60 * 1000;
    private static final int JIT_TIP_FIRST_APPEARANCE_DELAY = 1000;
    private static final int JIT_TIP_DURATION = 8000;

    /**
     * The field is static, so every instance shares it, and it holds only the most recent timer.
     * Disposing it cancels a tooltip that is still waiting out its delay.
     */
    private static Disposable lastTooltipTask = null;

    /**
     * Each tip pairs a localization key with the id of the view it points at. The tip shows only
     * if that view is found in the activity and is visible.
     */
    public enum Tip {
        SOURCEHOLDER_FRAGMENT_SHARE("jit_tip_preview_share", R.id.menuid_fragment_share),
        SOURCEHOLDER_FRAGMENT_EDIT("jit_tip_preview_edit", R.id.menuid_fragment_edit),
        SOURCEHOLDER_FRAGMENT_FAVORITE("jit_tip_preview_favorite", R.id.menuid_fragment_mark_non_favorite),
        LABELS_FRAGMENT_ADD_LABEL("jit_tip_label_add_new_item", R.id.menuid_label_create),
        FAMILY_FRAGMENT_POST_TO_FAMILY("jit_tip_family_add_new_item", R.id.menuid_pin_to_family);

        private String messageKey;
        private int viewId;

        Tip(String messageKey, int viewId) {
            this.messageKey = messageKey;
            this.viewId = viewId;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public int getViewId() {
            return viewId;
        }
    }

    public enum TipTag {
        SOURCEHOLDER_FRAGMENT, LABELS, FAMILY_FRAGMENT
    }

    public JITTipsController() {
        store = Controller.getInstance().getStore();
    }

    public void showJitTips(Activity activity, JITTipsController.TipTag tag, JITTipsController.Tip... availableTips) {
        // A tag that has never been shown has timestamp 0, so it passes this check.
        long lastTooltipShowingForThisActivity = retrieveTimestamp(tag);
        if (System.currentTimeMillis() < lastTooltipShowingForThisActivity + JIT_MIN_DISTANCE) {
            Log.debug(TAG_LOG, () -> "can't show tip with tag: " + tag + ", not now");
            return;
        }

        // The candidates are shuffled, dismissed tips are dropped, and the first one left is
        // taken. If none are given or all are dismissed, nothing happens. The dismissed set is
        // read from the Store again for each candidate.
        Observable
                .fromIterable(shuffleTips(availableTips))
                .filter(tip -> !retrieveShownTips().contains(tip))
                .firstElement()
                .subscribe(tip -> handleTooltipShow(activity, tip, null, tag));

    }

    public void showJitTipsWithSource(Activity activity, JITTipsController.TipTag tag, SourcePlugin source, JITTipsController.Tip... availableTips) {
        long lastTooltipShowingForThisActivity = retrieveTimestamp(tag);
        if (System.currentTimeMillis() < lastTooltipShowingForThisActivity + JIT_MIN_DISTANCE) {
            Log.debug(TAG_LOG, () -> "can't show tip with tag: " + tag + ", not now");
            return;
        }

        Observable
                .fromIterable(shuffleTips(availableTips))
                .filter(tip -> !retrieveShownTips().contains(tip))
                .firstElement()
                .subscribe(tip -> handleTooltipShow(activity, tip, source, tag));

    }

    /**
     * A tip joins the persisted dismissed set only here. Showing a tip updates just its tag's
     * timestamp, so a tip that was never dismissed can be picked again a day later.
     */
    public void dismissJitTips(Tip... dismissedTips) {
        for (Tip dismissedTip : dismissedTips) {
            addToShownTips(dismissedTip);
        }
    }

    public void disposeLastTooltipTask() {
        if (lastTooltipTask != null) {
            lastTooltipTask.dispose();
        }
    }

    private List<Tip> shuffleTips(Tip... availableTips) {
        // Arrays.asList is a view onto the varargs array, so the shuffle reorders that array in
        // place and returns it as a fixed-size list.
        List<Tip> tips = Arrays.asList(availableTips);
        Collections.shuffle(tips);
        return tips;
    }

    private void handleTooltipShow(Activity activity, Tip tip, SourcePlugin sourcePlugin, JITTipsController.TipTag tag) {
        if (activity == null) {
            return;
        }

        // The timer waits 1000 ms on the io scheduler and delivers on the main thread, because
        // showTooltip reads and draws views. Errors go to RXUtils.LOG_ERROR, and each call
        // replaces lastTooltipTask.
        lastTooltipTask = Observable.timer(JIT_TIP_FIRST_APPEARANCE_DELAY, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> showTooltip(activity, tip, sourcePlugin, tag), RXUtils.LOG_ERROR);
    }

    private void showTooltip(Activity activity, Tip tip, SourcePlugin sourcePlugin, JITTipsController.TipTag tag) {
        // The anchor is looked up by id in the activity. If it is missing or not VISIBLE, nothing
        // is shown and the timestamp stays unchanged, so the tag can try again on the next call.
        View view = activity.findViewById(tip.getViewId());

        // fragment is not visible
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }

        // Any tooltip already in the activity is removed first, so the new one appears alone.
        Tooltip.removeAll(activity);

        Localization localization = Controller.getInstance().getLocalization();
        String tooltipText = sourcePlugin != null ? localization.getLanguageWithSource(tip.getMessageKey(), sourcePlugin.getTag())
                : localization.getLanguage(tip.getMessageKey());

        Tooltip.make(activity, getDefaultTooltipBuilder(view, tooltipText)).show();

        // The timestamp is written only after the tooltip is shown, and this starts the one-day
        // wait for the tag.
        updateTimestamp(tag);
    }

    @NonNull
    public static Tooltip.Builder getDefaultTooltipBuilder(final View anchor, String text) {
        return decorateBuilder(anchor, text, new Tooltip.Builder());
    }

    @NonNull
    public static Tooltip.Builder getDefaultTooltipBuilder(final View anchor, String text, int layout) {
        return decorateBuilder(anchor, text, new Tooltip.Builder(layout));
    }

    @NonNull
    protected static Tooltip.Builder decorateBuilder(final View anchor, String text, Tooltip.Builder builder) {
        // The tooltip sits above the view with an arrow and an overlay, fitted to the screen. It
        // closes on a touch anywhere, which still reaches the views below, or after 8000 ms.
        return builder
                .anchor(anchor, Tooltip.Gravity.TOP)
                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, JIT_TIP_DURATION)
                .fitToScreen(true)
                .text(text)
                .withArrow(true)
                .withOverlay(true)
                .withStyleId(R.style.tool_tip_balloon_layout);
    }

    private long retrieveTimestamp(JITTipsController.TipTag tag) {
        HashMap<JITTipsController.TipTag, Long> lastTimestampsMap = retrieveAllTimestampForAllActivity();

        if (lastTimestampsMap.containsKey(tag)) {
            return lastTimestampsMap.get(tag);
        }
        return 0L;
    }

    private HashMap<JITTipsController.TipTag, Long> retrieveAllTimestampForAllActivity() {
        // The map is kept as one JSON string with an empty-string default. A null parse result
        // becomes an empty map, so any tag lookup then yields 0L.
        String rawJitTimestampMap = store.get(STORE_KEY_JIT_TOOLTIP_TIMESTAMP, String.class, "");
        Type jitTimestampMapType = new TypeToken<HashMap<JITTipsController.TipTag, Long>>() {
        }.getType();
        HashMap<JITTipsController.TipTag, Long> jitTimestampMap = JsonParserImpl.getNewInstance().fromJson(rawJitTimestampMap, jitTimestampMapType);

        if (jitTimestampMap == null) {
            jitTimestampMap = new HashMap<>();
        }

        return jitTimestampMap;
    }

    private void updateTimestamp(JITTipsController.TipTag tag) {
        // The whole map is read, this tag's entry is set to now, and the map is written back, so
        // the other tags' times are kept.
        HashMap<JITTipsController.TipTag, Long> timestampMap = retrieveAllTimestampForAllActivity();
        Log.debug(TAG_LOG, () -> "all timestamps map: " + timestampMap.toString());

        if (timestampMap.containsKey(tag)) {
            timestampMap.remove(tag);
        }

        timestampMap.put(tag, System.currentTimeMillis());
        store.put(STORE_KEY_JIT_TOOLTIP_TIMESTAMP, JsonParserImpl.getNewInstance().toJson(timestampMap));
    }

    private HashSet<Tip> retrieveShownTips() {
        // Tips are stored as enum names, and each is turned back with valueOf, which throws for a
        // name that matches no Tip.
        HashSet<String> jitShownTipsRawHashset = store.get(STORE_KEY_JIT_SHOWN_TOOLTIPS, HashSet.class, new HashSet<String>());

        return Observable.fromIterable(jitShownTipsRawHashset)
                .map(JITTipsController.Tip::valueOf)
                .collectInto(new HashSet<JITTipsController.Tip>(), (set, tag) -> set.add(tag))
                .blockingGet();
    }

    private void updateShownTips(HashSet<Tip> newShownTipsSet) {
        // Enum::name is the inverse of the valueOf mapping above, and the whole set is written
        // back in place of the old one.
        HashSet<String> stringifySet =
                Observable.fromIterable(newShownTipsSet)
                        .map(Enum::name)
                        .collectInto(new HashSet<String>(), (set, tag) -> set.add(tag))
                        .blockingGet();
        store.put(STORE_KEY_JIT_SHOWN_TOOLTIPS, stringifySet);
    }

    private void addToShownTips(Tip newShownTip) {
        HashSet<Tip> shownTips = retrieveShownTips();

        shownTips.add(newShownTip);

        updateShownTips(shownTips);
    }

}
