/*
 * Hosts the collaborative labels list as a child fragment and, on every resume, acts on a pending
 * request to join a shared label. The request is held in the global properties JOIN_LABEL_TOKEN,
 * JOIN_LABEL_NAME and JOIN_LABEL_SOURCE_TYPES. If the introduce-yourself screen must be shown, the
 * properties are removed and a join without a question is handed to that screen as a callback.
 * Otherwise an AndroidLabelJoinerController built on this fragment's view asks the user before
 * joining. Every options menu item is hidden while this fragment prepares the menu.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.CollaborativeLabelsFragment;
import com.gallavio.android.controller.AndroidJoinerController;
import com.gallavio.android.controller.AndroidLabelJoinerController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.Arrays;

public class SharedFragment extends BasicFragment {
    /**
     * The labels child fragment is registered under this tag, so onCreateView can find an existing
     * one instead of adding a second.
     */
    private static final String LABELS_FRAGMENT_TAG =
            CollaborativeLabelsFragment.class.getName();

    public static SharedFragment getNewInstance() {
        return new SharedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not take part in the options menu, and
        // onPrepareOptionsMenu would not run for it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token key alone decides whether a join is pending. The name and source types are
        // read without checking.
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL_TOKEN)) {
            String labelToken = Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
            String labelName = Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_NAME);
            String sourceTypesString =
                    Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);

            String labelType = getLabelType(sourceTypesString);

            IntroduceYourselfUtil introduceYourself = IntroduceYourselfUtil.getNewInstance();

            // This branch removes the three properties before showing the screen, so a later
            // resume does not start the same join again. The else branch leaves them in place.
            if (introduceYourself.isIntroduceScreenToShow()) {
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);

                // The lambda captures the values read above, so the join still has them after the
                // properties are removed.
                Runnable doAfter =
                        () -> joinLabelWithoutQuestion(labelToken, labelName, sourceTypesString);

                // The extras carry the label type derived from the source types, along with the
                // label name.
                introduceYourself.showIntroduceYourselfForAction((Screen) getActivity(),
                        130, doAfter,
                        IntroduceYourselfUtil.getExtrasForJoinLabel(labelType, labelName));
            } else {
                joinLabelWithQuestion(labelToken, labelName, sourceTypesString);
            }
        }
    }

    /**
     * Splits the comma-separated source types into a list, so "a,b" gives two entries. Labels then
     * derives a single label type from that list.
     */
    private String getLabelType(String sourceTypesString) {
        String[] typesArray = StringUtil.split(sourceTypesString, ",");

        return Labels.getLabelTypeFromMediaTypes(Arrays.asList(typesArray));
    }

    /**
     * Both join paths build the controller the same way. They differ only in whether it joins at
     * once or asks a question first.
     */
    private void joinLabelWithoutQuestion(String labelToken, String labelName,
                                          String sourceTypesString) {

        AndroidJoinerController controller =
                getJoinerController(labelToken, labelName, sourceTypesString);

        controller.handleJoinImmediately(labelToken);
    }

    private void joinLabelWithQuestion(String labelToken, String labelName,
                                       String sourceTypesString) {
        AndroidJoinerController controller =
                getJoinerController(labelToken, labelName, sourceTypesString);

        controller.handleJoinWithQuestion(labelToken);
    }

    /**
     * Uses getView(), so this must run after onCreateView has produced the view, as it has by
     * onResume. The controller receives the raw comma-separated types string, not the split list.
     */
    private AndroidJoinerController getJoinerController(final String labelToken,
                                                       final String labelName,
                                                       final String sourceTypesString) {

        AndroidLabelJoinerController controller =
                AndroidLabelJoinerController.from(getView(), labelToken);
        controller.setLabelName(labelName);
        controller.setSourceTypes(sourceTypesString);
        return controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sharedview, container, false);
        FragmentManager childFragmentManager = getChildFragmentManager();
        CollaborativeLabelsFragment labelsFragment =
                (CollaborativeLabelsFragment) childFragmentManager
                        .findFragmentByTag(LABELS_FRAGMENT_TAG);

        // When the fragment is recreated, the child manager still holds the labels fragment under
        // the tag, so one is created only the first time. replace also removes any other fragment
        // in that container.
        if (labelsFragment == null) {
            labelsFragment = CollaborativeLabelsFragment.getNewInstance();
            childFragmentManager.beginTransaction()
                    .replace(R.id.labels_fragment_container, labelsFragment, LABELS_FRAGMENT_TAG)
                    .commit();
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item is hidden each time the menu is prepared, including items added by the
        // activity.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }
}
