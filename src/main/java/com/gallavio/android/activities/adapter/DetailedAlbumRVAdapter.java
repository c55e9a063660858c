/*
 * Binds album cards from a cursor: each card shows a cover thumbnail, the label name, a row menu,
 * and a date-range and item-count text that are worked out off the main thread. onCreateViewHolder
 * inflates the card and wraps a cover thumbnail view in a FrameLayout. onBindViewHolder reads the
 * label, sets up the menu and the cover task, then asyncUpdateViews shows any cached strings and
 * starts a worker thread. The worker fills two caches keyed by label id and posts back to the main
 * looper, where the holder is written to only if it still shows that label. The montage menu
 * item's visibility follows a BehaviorSubject; the per-holder subscriptions are kept in a map and
 * a composite that is cleared on detach.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DetailedAlbumRVAdapter extends SquareLabelRVAdapter{
    private static final String TAG_LOG = DetailedAlbumRVAdapter.class.getSimpleName();
    /**
     * Date strings keyed by label id. Worker threads write them and the main thread reads them,
     * which is why both caches are wrapped with synchronizedMap in the constructor.
     */
    private Map<Long,String> mDateStringCache;
    private Map<Long,String> mCountStringCache;
    /**
     * Passed unchanged to setupLabelRowMenu on every bind.
     */
    private boolean isLabelSharingAvailable;
    /**
     * Starts at false, so montage items stay hidden until support is reported. As a
     * BehaviorSubject, it hands its latest value to each new subscriber at once.
     */
    protected final BehaviorSubject<Boolean> montageEnabled = BehaviorSubject.createDefault(false);
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Holds one live subscription per holder. The holders are keyed by identity, because
     * LabelViewHolder does not override equals.
     */
    private final Map<LabelViewHolder, Disposable> montageSubscriptions = new HashMap<>();

    public DetailedAlbumRVAdapter(
            Screen containerScreen,
            LabelsViewController labelsViewController,
            SourcePlugin sourcePlugin,
            boolean isLabelSharingAvailable
    ) {
        super(containerScreen, labelsViewController, sourcePlugin);
        this.isLabelSharingAvailable = isLabelSharingAvailable;

        mDateStringCache = Collections.synchronizedMap(new HashMap<>());
        mCountStringCache = Collections.synchronizedMap(new HashMap<>());
        // startWith(false) followed by distinctUntilChanged means the subject only receives a
        // change; for example, a source that emits true, true yields false, then true. observeOn
        // runs each onNext on the main thread, so the setVisible calls made by subscribers also
        // run there.
        new MontagesFeatureCompat()
                .isMontageFeatureSupported()
                .startWith(false)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(montageEnabled::onNext, RXUtils.LOG_ERROR);
    }

    @Override
    public DetailedLabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The factory is chosen by the label-cover media type. The view it returns is cast below
        // to View and to MediaBaseThumbnailView, so it must be both.
        ThumbnailView coverView  = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType())
                .createCoverThumbnailView();

        Context mContext = parent.getContext();
        View thumbnailView = (View) coverView.getThumbnailView();
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_albums_card, parent, false);
        LinearLayout rowlabelCover = (LinearLayout) convertView.findViewById(R.id.rowalbum_cover);
        // Clears the layout's own content from the cover slot before the frame is inserted.
        rowlabelCover.removeAllViews();
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((MediaBaseThumbnailView)thumbnailView).setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        frameLayout.addView(thumbnailView);
        rowlabelCover.addView(frameLayout);

        return makeViewHolder(coverView, convertView);
    }

    @NonNull
    private DetailedLabelViewHolder makeViewHolder(ThumbnailView coverView, View convertView) {
        DetailedLabelViewHolder holder = new DetailedLabelViewHolder(convertView);
        holder.titleView = (TextView) convertView.findViewById(R.id.cover_txt_album_name);
        holder.countView = (TextView) convertView.findViewById(R.id.cover_txt_items_share);
        holder.coverView = coverView;
        holder.menuView = (ActionMenuView) convertView.findViewById(R.id.rowlabel_menu);
        holder.itemsRangeDates = convertView.findViewById(R.id.cover_txt_album_date);
        // The tag lets code that holds only the card view reach its holder.
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder rawHolder, int position) {
        DetailedLabelViewHolder holder = (DetailedLabelViewHolder)rawHolder;

        // Reads the label from mCursor as it stands; position is not used to move the cursor here.
        Label item = AndroidDataUtils.parseLabel(mCursor);
        holder.titleView.setText(item.getName());
        // Stored before any async work starts, so that AsyncAlbumViewPresenter can later detect
        // whether this holder has been rebound.
        holder.labelId = item.getId();
        // The label counts as shared when its origin string equals SHARED's toString.
        holder.setIsSharedLabel(Labels.Origin.SHARED.toString().equals(item.getOrigin()));

        setupLabelRowMenu(item, holder, isLabelSharingAvailable);
        // The bind token is taken for this label id, tying the cover load to this bind.
        abortExistingAndExecuteThisTask(getBindLocalTask(holder, item, holder.coverView.getBindToken(item.getId()), position));
        setItemViewClickListener(holder.itemView, item);
        // Runs last, after labelId is set, because the posted result is checked against it.
        asyncUpdateViews(holder, item);

    }

    /**
     * The method asyncUpdateViews is called on bind for updating count view and dates:
     * it shows the dates and item strings already in the cache, then starts a
     * {@link AsyncAlbumViewPresenter} for populating the cache.
     */
    protected void asyncUpdateViews(DetailedLabelViewHolder holder, Label item) {

        // On a cache hit the text appears at once. On a miss, the views keep whatever the holder's
        // previous bind left until the worker posts.
        if (mDateStringCache.containsKey(item.getId())) {
            holder.itemsRangeDates.setText(mDateStringCache.get(item.getId()));
        }
        if(mCountStringCache.containsKey(item.getId())){
            holder.countView.setText(mCountStringCache.get(item.getId()));
        }

        // A new thread is started on every bind, even on a cache hit, so the cached strings are
        // rebuilt each time.
        new Thread(new AsyncAlbumViewPresenter(item, holder, sourcePlugin)).start();
    }

    /**
     * Does the string building for one bind off the main thread, stores the results in the shared
     * caches, then posts the view update to the main thread.
     */
    public class AsyncAlbumViewPresenter implements Runnable{

        private Label label;
        private DetailedLabelViewHolder viewHolder;
        private SourcePlugin sourcePlugin;
        /**
         * Captured at construction so it can be compared with viewHolder.labelId after the work
         * finishes.
         */
        private long currentItemId;

        public AsyncAlbumViewPresenter(Label label, DetailedLabelViewHolder viewHolder, SourcePlugin sourcePlugin) {
            this.label = label;
            this.viewHolder = viewHolder;
            this.sourcePlugin = sourcePlugin;
            this.currentItemId = label.getId();
        }

        @Override
        public void run() {
            Localization localization = Controller.getInstance().getLocalization();
            // Runs before the two cache writes below, which read the label through its getters
            // afterwards.
            label.buildLabelItemAndShareString( sourcePlugin);
            // The caches are updated even if the holder has moved on, so a later bind of this
            // label gets a cache hit.
            mDateStringCache.put(currentItemId, label.getDateRepresentation());
            mCountStringCache.put(currentItemId,  label.getLabelItemsAndState(localization));

            onPostExecute();
        }

        protected void onPostExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The holder may have been rebound to another label meanwhile
                    if(label.getId() == viewHolder.labelId ) {  // Pending request, can occur in case of fast scrolling... let's ignore it.
                        if(currentItemId == viewHolder.labelId){
                            viewHolder.itemsRangeDates.setText(label.getDateRepresentation());
                            // The count is read back from the cache entry this worker just wrote
                            // for currentItemId.
                            viewHolder.countView.setText(mCountStringCache.get(currentItemId));
                        }

                    }
                }
            });
        }

        private void runOnUiThread(Runnable runnable) {
            // Posts go through the main looper, so they run in posting order on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }

    }


    @Override
    protected void setupLabelRowMenu(Label item, LabelViewHolder holder, boolean isLabelSharingAvailable) {
        super.setupLabelRowMenu(item, holder, isLabelSharingAvailable);
        Menu menu = holder.menuView.getMenu();
        tintLabelMenuItems(menu);

        MenuItem montagePlay = menu.findItem(R.id.menu_label_play_montage);
        // Each bind replaces the holder's previous subscription in the shared composite, and it
        // lives until the next bind or until the adapter is detached. The menu item follows the
        // latest montage-support value from then on.
        replaceMontageSubscription(holder, montageEnabled.subscribe(visible -> montagePlay.setVisible(visible),
                e -> Log.error(TAG_LOG, "error changing visibility of montage button", e)));

    }

    /**
     * Puts the holder's montage-visibility subscription in the shared composite in place of the
     * one from its previous bind.
     */
    protected void replaceMontageSubscription(LabelViewHolder holder, Disposable subscription) {
        // HashMap.put returns the entry from the holder's previous bind.
        // CompositeDisposable.remove also disposes that entry, so the old menu item stops
        // receiving updates.
        Disposable previous = montageSubscriptions.put(holder, subscription);
        if (previous != null) {
            getCompositeDisposable().remove(previous);
        }
        getCompositeDisposable().add(subscription);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // clear disposes every subscription but leaves the composite usable if the adapter is
        // attached again. The map is emptied as well, so no disposed entry is later passed to
        // remove.
        getCompositeDisposable().clear();
        montageSubscriptions.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Every add and remove goes through this accessor, so a subclass that overrides it changes
     * where montage subscriptions are kept.
     */
    protected CompositeDisposable getCompositeDisposable()
    {
        return compositeDisposable;
    }

    protected void tintLabelMenuItems(Menu menu){
        for(int i=0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                // mutate detaches this drawable's state from other users of the same resource
                // before it is tinted.
                drawable.mutate();
                // SRC_ATOP paints white only where the icon already has pixels, keeping its shape
                // and alpha.
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    protected BindLocalTask getBindLocalTask(LabelViewHolder holder, Label item, ThumbnailView.BindToken token, int position){
        return new AlbumBindLocalTask(holder.coverView, item, token, position);
    }

    @Override
    protected Runnable getNewBindRemoteLabelCoverTask(Label item, ThumbnailView coverView, ThumbnailView.BindToken token) {
        // The cast requires cover views created for this adapter to be AndroidThumbnailView.
        return new BindRemoteLabelCoverForRemoteItem(item, (AndroidThumbnailView) coverView, token);
    }

    @Override
    protected Context getStyledContext()
    {
        // Wraps the screen, cast to a Context, in the album_white_toolbar theme.
        return new ContextThemeWrapper((Context) containerScreen, R.style.album_white_toolbar);
    }

    @Override
    protected int getShownIcons()
    {
        return 2;
    }
}
