/*
 * Builds the search suggestion screen. It creates three suggestion rows for faces, places and
 * scenes, plus child fragments for source selection and media types. All of them use the source
 * plugin whose id comes from the REFRESHABLE_PLUGIN_ID_PARAM argument. The fragment is the label
 * click handler for every row and forwards onResume and onDetach to each of them. Each row gets a
 * "more" listener that opens the labels screen filtered by that row's origin, and only the faces
 * row allows multiselect there.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.JsonParserImpl;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchSuggestionFragment extends BasicFragment implements LabelsViewController.LabelClickHandler {

    private String TAG_LOG = SearchSuggestionFragment.class.getSimpleName();

    /**
     * The three row fields are assigned in onCreateView, and onResume and onDetach rely on them
     * being set by then.
     */
    FaceOriginThumbSuggestionRow facesGlobalView;

    OriginThumbSuggestionRow placesGlobalView;

    ScenesOriginThumbSuggestionRow scenesGlobalView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fra_search_suggestion_gallery, container, false);


        View facesContainer = root.findViewById(R.id.faces_container);
        View placesContainer = root.findViewById(R.id.places_container);
        View scenesContainer = root.findViewById(R.id.scenes_container);

        FaceOriginThumbSuggestionRow faces = new FaceOriginThumbSuggestionRow(
                facesContainer,
                Labels.Origin.FACE.toString(),
                getOnMoreButtonClickListener(Labels.Origin.FACE.toString(), true),
                getSourcePlugin(),
                (Screen) getContainerUiScreen()
        );

        faces.withLabelClickHandler(this);

        // getArguments() must be non-null here. Only the presence of the
        // FACE_RECOGNITION_SHOW_DIALOG key matters, not its value.
        if (getArguments().containsKey("FACE_RECOGNITION_SHOW_DIALOG")){
            faces.showFaceConsentDialog();
        }
        facesGlobalView = faces;

        // The result of the chained withLabelClickHandler call is what gets stored as
        // placesGlobalView.
        placesGlobalView = new OriginThumbSuggestionRow(
                placesContainer,
                Labels.Origin.GEOLOCALIZED.toString(),
                getOnMoreButtonClickListener(Labels.Origin.GEOLOCALIZED.toString(), false),
                getSourcePlugin(),
                (Screen) getContainerUiScreen()
        ).withLabelClickHandler(this);

        ScenesOriginThumbSuggestionRow scenes = new ScenesOriginThumbSuggestionRow(
                scenesContainer,
                Labels.Origin.TAGGED.toString(),
                getOnMoreButtonClickListener(Labels.Origin.TAGGED.toString(), false),
                getSourcePlugin(),
                (Screen) getContainerUiScreen());

        scenes.withLabelClickHandler(this);
        scenesGlobalView = scenes;

        // The plugin's source selection view is cast to a support Fragment, so the plugin must
        // return one. Otherwise this line throws a ClassCastException.
        Fragment sourcesFragment = (Fragment) getSourcePlugin().createSourceSelectionView();
        getChildFragmentManager().beginTransaction().add(R.id.sources_container, sourcesFragment).commit();

        Fragment typesFragment = getTypesSelectionFragment();
        getChildFragmentManager().beginTransaction().add(R.id.types_container, typesFragment).commit();

        return root;
    }

    /**
     * Passes the plugin id on under the same key that TypesSelectionFragment.getSourcePlugin
     * reads.
     */
    private Fragment getTypesSelectionFragment() {
        Bundle args = new Bundle();
        int id = getSourcePlugin().getId();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", id);

        TypesSelectionFragment fragment = new TypesSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        placesGlobalView.onResume();
        scenesGlobalView.onResume();
        facesGlobalView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Looked up again on every call instead of being cached. Bundle.getInt returns 0 when the key
     * is absent.
     */
    private SourcePlugin getSourcePlugin() {

        int sourceId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");

        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sourceId);
    }

    @Override
    public void onDetach() {
        placesGlobalView.onDetach();
        scenesGlobalView.onDetach();
        facesGlobalView.onDetach();
        super.onDetach();
    }

    /**
     * Shows the clicked label through the display manager. This fragment is the click handler
     * registered with all three rows.
     */
    @Override
    public void handleLabelClick(Label label) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("_sourceId", getSourcePlugin().getId());
        params.put("_label", label.getId());

        Controller.getInstance().getDisplayManager().showLabel(label, null);
    }

    @NonNull
    protected View.OnClickListener getOnMoreButtonClickListener(String origin, boolean supportsMultiselect){

        // The listener reads the plugin id when it is clicked, not when it is created. A
        // LinkedHashMap keeps name (true) before last_updated (false) when the map is iterated for
        // the JSON order argument.
        return view -> {

            HashMap<String, Object> params = new HashMap<>();

            params.put("EXTRA_REFRESHABLE_PLUGIN_ID", getSourcePlugin().getId());
            params.put("EXTRA_LABELS_SUPPORT_MULTISELECT", supportsMultiselect);
            params.put("EXTRA_ORIGIN", origin);

            Map<String, Boolean> orderBy = new LinkedHashMap<>();
            orderBy.put("name", true);
            orderBy.put("last_updated", false);
            params.put("EXTRA_ORDER_BY", JsonParserImpl.getNewInstance().toJson(orderBy));

            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.LABELS_SCREEN, params);
        };
    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    @Override
    public boolean handleLabelLongClick(Label label) {
        return false;
    }
}
