package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/**
 * Creates the fragments a screen switches between, by id, and names their tags.
 */
public interface FragmentGenerator {

    Fragment createFragment(int id);

    String getFragmentTag(int id);
}
