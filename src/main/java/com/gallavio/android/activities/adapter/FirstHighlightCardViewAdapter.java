/*
 * Shows at most one "first highlight" card inside a multi-adapter RecyclerView. init subscribes to
 * the repository on the io scheduler, then stores each emitted info on the main thread and
 * refreshes. The item count is 0 until info arrives or once it is dismissed, and 1 otherwise.
 * Binding sets a click listener that opens the filtered source screen for the highlight's date
 * range, and loads the cover thumbnail asynchronously into the image view. Each holder's load is
 * disposed on recycle, and the repository subscription is disposed on detach.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FirstHighlightInfo;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.dal.FirstHighlightRepository;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Size;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class FirstHighlightCardViewAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<FirstHighlightCardViewAdapter.FirstHighlightViewHolder> {

    /**
     * Holds the single string-to-type entry that is handed to the wrapper through getViewTypeMap.
     */
    private final Map<String,Integer> VIEW_TYPE_MAP = new HashMap<>();

    private final static String TAG_LOG = FirstHighlightCardViewAdapter.class.getSimpleName();

    private static final String FIRST_HIGHLIGHT_TYPE_STRING      = "firstHighlight_viewType";


    /**
     * The view type returned for every position.
     */
    public static final int FIRST_HIGHLIGHT_VIEW_TYPE = 5498;
    private FirstHighlightInfo firstHighlightInfo;
    /**
     * Repository subscription made in init and disposed in onDetachedFromRecyclerView.
     */
    private Disposable disposable;

    private final Screen containerScreen;
    private SourcePlugin sourcePlugin;


    public FirstHighlightCardViewAdapter(@NonNull Screen containerScreen, @NonNull SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        VIEW_TYPE_MAP.put(FIRST_HIGHLIGHT_TYPE_STRING, FIRST_HIGHLIGHT_VIEW_TYPE);
        this.containerScreen = containerScreen;
    }

    /**
     * Must be called after construction; until it is, firstHighlightInfo stays null and
     * getItemCount returns 0.
     */
    public void init(){
        disposable =
        FirstHighlightRepository.getInstance().getFirstHighlight()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(firstHighlightInfo -> {
                    this.firstHighlightInfo = firstHighlightInfo;
                    // A full refresh, because the item count can change between 0 and 1 with each
                    // emission.
                    this.notifyDataSetChanged();
                }, RXUtils.LOG_ERROR);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap()
    {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RXUtils.dispose(disposable);
    }

    /**
     * Always 1, because the map holds one entry.
     */
    @Override public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return FIRST_HIGHLIGHT_VIEW_TYPE;
    }

    @Override
    public FirstHighlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context mContext = parent.getContext();
        final View convertView = LayoutInflater.from(mContext).inflate(R.layout.lay_first_highlight, parent, false);
        FirstHighlightViewHolder holder = new FirstHighlightViewHolder(convertView);
        holder.container = convertView;
        holder.coverView = convertView.findViewById(R.id.highlight_cover);
        holder.titleView = convertView.findViewById(R.id.highlight_title);

        return holder;
    }

    @Override
    public void onBindViewHolder(FirstHighlightViewHolder holder, int position) {
        // Leaves the holder untouched when no info has been received.
        if(firstHighlightInfo==null){
            return;
        }
        try {
            // The listener reads firstHighlightInfo when it is clicked, so it uses the latest
            // emission rather than the one seen at bind time.
            holder.container.setOnClickListener((v)->{
                notifyFirstHighlightPressed();
                HashMap<String, Object> params = new HashMap<>();
                params.put("_sourceId", sourcePlugin.getId());
                params.put("_dateRange", new DateRange( firstHighlightInfo.getStartDate(), firstHighlightInfo.getEndDate()));
                Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);
            });
            // Resolves the highlight's cover item to a metadata tuple from the source's metadata
            // table.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(firstHighlightInfo.getcoverItem(), sourcePlugin.getMetadataTable());

            ThumbnailsProvider provider = new ThumbnailsProvider(sourcePlugin, Controller.getInstance());
            // The requested size is the image view's current width and height.
            Size size = new Size(holder.coverView.getWidth(), holder.coverView.getHeight());

            // The drawable is built on whatever thread the provider emits on; only the
            // setImageDrawable call is moved to the main thread.
            Disposable disposable = provider.getThumbnailsAsync(item, sourcePlugin, size)
                    .map(thumbnailInfo -> AndroidMediaUtils.getDrawableFromThumbnailInfo(getStyledContext(), thumbnailInfo))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(drawable -> holder.coverView.setImageDrawable(drawable), RXUtils.LOG_ERROR);
            // Kept on the holder so onViewRecycled can cancel the load before the holder is
            // reused.
            holder.disposable = disposable;
        }
        catch(Exception e){
            // Any failure during binding is only logged at debug level, leaving the card as it
            // was.
            Log.debug(TAG_LOG, "Error in onBindViewHolder: " + e);
        }
    }

    private void notifyFirstHighlightPressed() {
        Controller.getInstance().getMonitor().sendEvent(MonitorReporterUtils.Event.FIRST_HIGHLIGHT_OPEN.toString());
    }

    @Override
    public void onViewRecycled(@NonNull FirstHighlightViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops a pending thumbnail load so that it cannot set a drawable into a holder that has
        // been reused.
        RXUtils.dispose(holder.disposable);
    }

    @Override
    public int getItemCount() {
        // Example: info that has not arrived yet (null) gives 0; received info with getDismissed()
        // true gives 0; received and not dismissed gives 1.
        return ((firstHighlightInfo == null) || firstHighlightInfo.getDismissed())?0:1;
    }

    protected Context getStyledContext()
    {
        return new ContextThemeWrapper((Context) containerScreen, R.style.album_white_toolbar);
    }

    /**
     * An inner class; onBindViewHolder fills its disposable and onViewRecycled disposes it.
     */
    public class FirstHighlightViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public ImageView coverView;
        public TextView titleView;
        public Disposable disposable;

        FirstHighlightViewHolder(View itemView){
            super(itemView);
        }
    }
}
