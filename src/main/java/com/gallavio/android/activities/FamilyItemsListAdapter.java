/*
 * Adapts a caller-owned Vector of family items to list rows. Each call to getView inflates a fresh
 * row and hides its owner and menu views. A member row shows the member's name. Any other item
 * shows the localized invite text and, on tap, pushes that item into the PublishSubject returned
 * by getClickObserver.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.ui.Screen;
import com.jazz.androidsync.R;

import java.util.Vector;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The rows of the family members list: one per member, and the row that invites a new member
 * (its taps are reported by getClickObserver).
 */
public class FamilyItemsListAdapter extends BaseAdapter {

    /**
     * Held, not copied, so the caller's changes show up once the adapter is told the data changed.
     */
    private final Vector<FamilyModel.FamilyItem> items;
    private final Screen screen;
    /**
     * Subscribers get only the taps made after they subscribe.
     */
    private final PublishSubject<Object> clicks = PublishSubject.create();

    public FamilyItemsListAdapter(Vector<FamilyModel.FamilyItem> items, Screen screen) {
        this.items = items;
        this.screen = screen;
    }

    /**
     * Emits once for every tap on the invite row.
     */
    public Observable<Object> getClickObserver() {
        return clicks;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = screen.getUiScreen();
        // convertView is not reused; every call inflates a new row.
        View row = LayoutInflater.from(context).inflate(R.layout.singlefamilymember, parent, false);
        TextView name = row.findViewById(R.id.familymember_singlemember_name);
        row.findViewById(R.id.familymember_singlemember_owner).setVisibility(View.GONE);
        row.findViewById(R.id.familymember_singlemember_menu).setVisibility(View.GONE);
        FamilyModel.FamilyItem item = items.get(position);
        // Any item that is not a FamilyMember is treated as the invite row.
        if (item instanceof FamilyModel.FamilyMember) {
            name.setText(((FamilyModel.FamilyMember) item).getName());
        } else {
            name.setText(Controller.getInstance().getLocalization().getLanguage("family_invite_member"));
            row.setOnClickListener(v -> clicks.onNext(item));
        }
        return row;
    }
}
