/*
 * RecyclerView adapter whose rows come from an observable of lists. Each emitted list replaces the
 * current one and triggers a full redraw, and binding passes the item and span count to holders
 * from the factory.
 */
package com.gallavio.ui.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavio.util.RXUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.List;

public class RxRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> implements SpannableAdapter {

    private final BaseViewHolderFactory<T> viewHolderFactory;
    private final Observable<List<T>> observable;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private int spanCount = 1;

    private List<T> currentList;

    public RxRecyclerViewAdapter(Observable<List<T>> observable, BaseViewHolderFactory<T> viewHolderFactory) {
        this.viewHolderFactory = viewHolderFactory;
        // Starts empty, so the adapter reports no items until the first list arrives.
        this.currentList = Collections.emptyList();
        this.observable  = observable;

        // Subscribed in the constructor. Emissions move to the main thread because adapter data
        // and notifications must change there, and the subscription is kept in disposables.
        disposables.add(this.observable.observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(currentList -> {
                                           this.currentList = currentList;
                                           notifyDataSetChanged();
                                       }, RXUtils.LOG_ERROR));

    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewHolderFactory.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        holder.setCurrentItem(currentList.get(position), spanCount);
    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }

    @Override
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

}
