package com.gallavio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.gallavio.android.activities.BasicFragment;
import com.jazz.androidsync.R;

/**
 * Fragment that merges two pieces: change profile picture and edit your profile.
 */
public class AccountEditPersonalInfoFragment extends BasicFragment {
    private ChooseProfilePictureFragment chooseProfilePictureFragment;
    private CompletePersonalInfoFragment personalInfoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fraaccounteditpersonalinfo, container, false);

        // Children are added only on first creation. After a restore the child fragment manager
        // re-creates them, and these two fields are looked up from it.
        if(savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            chooseProfilePictureFragment = new ChooseProfilePictureFragment();
            personalInfoFragment = new CompletePersonalInfoFragment();

            ft.replace(R.id.fragment_edit_profile_picture, chooseProfilePictureFragment);
            ft.replace(R.id.fragment_edit_profile_info, personalInfoFragment);

            ft.commit();
        } else {
            FragmentManager fm = getChildFragmentManager();
            chooseProfilePictureFragment = (ChooseProfilePictureFragment) fm.findFragmentById(R.id.fragment_edit_profile_picture);
            personalInfoFragment = (CompletePersonalInfoFragment) fm.findFragmentById(R.id.fragment_edit_profile_info);
        }

        //
        // Avoid scroll starts from the bottom (the field focused)
        //
        ScrollView scrollView = ((ScrollView) v);
        // Runs after the first layout pass and then removes itself, so it scrolls to the top only
        // once and does not undo later scrolling by the user.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both children receive every result with the same request code.
        chooseProfilePictureFragment.onActivityResult(requestCode, resultCode, data);
        personalInfoFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return Whether there are changes on the profile info fields that have not been reviewed.
     */
    public boolean hasUnsavedChanges() {
        // Null when the view has not been built yet. In that case no
        // changes are reported.
        if (personalInfoFragment == null) return false;
        return personalInfoFragment.hasUnsavedChanges();
    }
}
