package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gallavio.util.Log;
import com.jazz.androidsync.R;

/**
 * Shows, hides and switches the fragments of a screen inside its R.id.common_fragmentcontainer.
 * Fragments are found again by the tag their generator gives them, so a fragment is created once
 * and then only shown or hidden.
 */
public class FragmentHelper {

    private static final String TAG_LOG = "FragmentHelper";

    public static Fragment findFragment(FragmentActivity activity, String tag) {
        if (tag == null) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Shows the fragment with the given id in the container, creating it with the generator the
     * first time.
     */
    public static Fragment showFragment(int id, FragmentGenerator generator, FragmentActivity activity) {
        return switchFragment(generator, activity, null, id, false);
    }

    /**
     * Hides the current fragment and shows the one with the given id, creating it if needed.
     *
     * @param addToBackStack true if back must return to the current fragment
     * @return the fragment shown
     */
    public static Fragment switchFragment(FragmentGenerator generator, FragmentActivity activity,
                                          Fragment currentFragment, int id, boolean addToBackStack) {
        FragmentManager fm = activity.getSupportFragmentManager();
        String tag = generator.getFragmentTag(id);
        Fragment fragment = findFragment(activity, tag);
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentFragment != null && currentFragment != fragment) {
            transaction.hide(currentFragment);
            currentFragment.setUserVisibleHint(false);
        }
        if (fragment == null) {
            fragment = generator.createFragment(id);
            if (fragment == null) {
                Log.error(TAG_LOG, "No fragment for id " + id);
                return null;
            }
            transaction.add(R.id.common_fragmentcontainer, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        fragment.setUserVisibleHint(true);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        return fragment;
    }

    public static void hideFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        fragment.setUserVisibleHint(false);
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
