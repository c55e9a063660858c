/*
 * Shows a label's members as list rows. Each row holds the member's name or a placeholder, a
 * profile picture loaded asynchronously and an owner marker. Only the signed-in user's own row
 * gets an action menu, and its edit entry opens the profile editing screen. The signed-in user is
 * found by comparing the member's user id with the configured profile's user id. Pictures come
 * from ProfileHelper for that user and from LabelMemberProfilePictureManager for everyone else,
 * with a placeholder drawable used when nothing is emitted.
 */
package com.gallavio.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelMemberProfilePictureManager;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.entity.Member;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class MemberAdapter extends BaseAdapter {

    private final List<? extends Member> members;
    private final String labelGuid;

    public MemberAdapter(final List<? extends Member> members, final String labelGuid) {
        this.members = members;
        this.labelGuid = labelGuid;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than members.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is not reused; every call inflates a fresh row and starts a
        // new picture subscription.
        View toBind = createNewView(viewGroup);
        return bound(toBind, members.get(i));
    }

    private View bound(View view, Member mem) {
        TextView txtName = view.findViewById(R.id.familymember_singlemember_name);
        ImageView imageView = view.findViewById(R.id.familymember_singlemember_image);
        View owner = view.findViewById(R.id.familymember_singlemember_owner);

        // The name comes from the member's toString; if that is null or empty, the shared
        // placeholder text is shown instead.
        if (StringUtil.isNotNullNorEmpty(mem.toString())) {
            txtName.setText(mem.toString());
        } else {
            txtName.setText(Member.getNoUserNamePlaceholder());
        }

        // For the signed-in user, switchIfEmpty substitutes the placeholder when the Maybe
        // completes with no picture. Results are applied on the main thread because they touch the
        // ImageView. The placeholder drawable is resolved before subscribing, whether or not it is
        // used.
        if (isMe(mem)) {
            ProfileHelper profileHelper = new ProfileHelper();
            profileHelper
                    .getProfilePicture()
                    .switchIfEmpty(
                            Maybe
                                    .just(imageView.getContext()
                                            .getResources()
                                            .getDrawable(R.drawable.image_account_placeholder)
                                    )
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imageView::setImageDrawable);
        } else {
            // Other members' pictures come from the label-scoped Flowable, and each emission
            // replaces the image. The placeholder appears only if the Flowable completes without
            // emitting.
            LabelMemberProfilePictureManager.getNewInstance()
                    .getProfilePicture(labelGuid, mem)
                    .switchIfEmpty(
                            Flowable
                                    .just(imageView.getContext()
                                            .getResources()
                                            .getDrawable(R.drawable.image_account_placeholder)
                                    )
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imageView::setImageDrawable);
        }

        // GONE, not INVISIBLE, so the owner badge takes no space in non-owner rows.
        if (mem.isOwner()) {
            owner.setVisibility(View.VISIBLE);
        } else {
            owner.setVisibility(View.GONE);
        }

        ActionMenuView openMenu = view.findViewById(R.id.familymember_singlemember_menu);
        setupUserMenu(openMenu, mem);

        return view;
    }

    /**
     * The member's user id is the receiver of equals, so a member with a null user id throws a
     * NullPointerException.
     */
    private boolean isMe(final Member mem) {
        return mem
                .getUserId()
                .equals(
                        Controller.getInstance()
                                .getConfiguration()
                                .getProfileModel()
                                .getUserid()
                );
    }

    private void setupUserMenu(final ActionMenuView openMenu, final Member mem) {
        // Other members' rows get no menu; because every row is freshly inflated, their
        // ActionMenuView stays empty.
        if (!isMe(mem)) return;
        MenuBuilder.Callback menuCallback = getUserMenuCallback();
        AdapterUtils.bindMenu(openMenu, openMenu.getContext(), menuCallback, R.menu.menu_member_me);
    }

    private MenuBuilder.Callback getUserMenuCallback() {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                // Only the edit-profile item is handled; returning false for any other item
                // reports it as not consumed.
                if (menuItem.getItemId() != R.id.menuid_member_me_edit_profile) {
                    return false;
                }

                Controller.getInstance()
                        .getDisplayManager()
                        .showScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);


                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {

            }
        };
    }


    private View createNewView(final ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.singlefamilymember, viewGroup, false);
    }

}
