/*
 * Lists the devices and services that a source plugin's media can be filtered by, and opens the
 * matching filtered or connection screen. onCreate resolves the plugin from the fragment arguments
 * and builds a SourceSelectionViewController with this fragment as its view. onCreateView then
 * fetches devices and services and builds the list. Each row's click goes to that controller,
 * which reports the choice back through the notifyCaller methods. setDevices and setServices post
 * the new lists to the UI thread and rebuild the whole adapter, and services are re-read on resume
 * and after a successful import result.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.SearchSuggestionsListAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListItem;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A fragment listing the devices and services a source can be filtered by.
 */
public class SourceSelectionFragment extends BasicFragment implements SourceSelectionView {

    private static final String TAG_LOG =
            SourceSelectionFragment.class.getSimpleName();

    /**
     * Maps the internal service name from getServiceName (not the display name) to its row icon.
     * Only these four names have an entry.
     */
    private static final HashMap<String, Integer> serviceIcons = new HashMap<String, Integer>();
    static {
        serviceIcons.put("facebook", R.drawable.search_facebook);
        serviceIcons.put("dropbox", R.drawable.search_dropbox);
        serviceIcons.put("gmail", R.drawable.search_gmail);
        serviceIcons.put("instagram", R.drawable.search_instagram);
    }

    private SourceSelectionViewController sourceSelectionViewController;
    private SourcePlugin sourcePlugin;
    protected List<Device> devices;
    protected List<Service> services;

    // reference to the Controller
    private Controller controller;

    private RecyclerView recyclerGridView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step relies on the controller and plugin assigned below. Without this
        // argument the method returns before any of them are set.
        if (!getArguments().containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            return;
        }
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        controller = appInitializer.getController();
        sourcePlugin = getSourcePlugin();

        // Passing this fragment as the view lets the controller call setDevices, setServices and
        // the notifyCaller methods back on it.
        sourceSelectionViewController = new SourceSelectionViewController(this, sourcePlugin, appInitializer.getController());

        // Notify we don't have any action to show
        setHasOptionsMenu(false);
    }

    protected SourcePlugin getSourcePlugin(){
        // The same argument key checked in onCreate holds an int plugin id, which is resolved
        // through the global refreshable plugin manager.
        int sorucePluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sorucePluginId);
    }

    protected void updateAdapter(){
        // Devices come first and services follow in one list. A new adapter is built on every call
        // instead of updating the old one, so recyclerGridView must already exist and both lists
        // must be non-null.
        Vector<ListItem> dataSet = convertDevices(devices);
        dataSet.addAll(convertServices(services));
        SearchSuggestionsListAdapter adapter = new SearchSuggestionsListAdapter(getContext(),dataSet);
        recyclerGridView.setAdapter(adapter);
    }

    private Vector<ListItem> convertDevices(List<Device> devices){
        Vector<ListItem> listItems = new Vector<ListItem>();
        for (Device device : devices){
            listItems.add(convertDevice(device));
        }
        return listItems;
    }

    private Vector<ListItem> convertServices(List<Service> services){
        Vector<ListItem> listItems = new Vector<ListItem>();
        for (Service service : services){
            listItems.add(convertService(service));
        }
        return listItems;

    }

    private ListItem convertDevice(Device device){
        ListItem listItem = new ListItem(device.getDeviceDescription(),
                R.drawable.search_computer);

        // The lambda captures this device, so a click hands that exact object to the controller
        // rather than handling it here.
        listItem.setAction(()-> sourceSelectionViewController.onDeviceViewClick(device));

        return listItem;
    }

    private ListItem convertService(Service service){
        // The lookup result is unboxed into an int. A service name outside the four keys of
        // serviceIcons gives null, and unboxing null throws NullPointerException.
        int iconId = serviceIcons.get(service.getServiceName());

        ListItem listItem = new ListItem(service.getDisplayName(), iconId);
        listItem.setAction(()-> sourceSelectionViewController.onServiceViewClick(service));
        return listItem;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layunscrollablelist, container, false);
        recyclerGridView = (RecyclerView) rootView.findViewById(R.id.unscrollablelist_recyclerview);
        recyclerGridView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The lists are fetched here because the adapter needs the RecyclerView that was just
        // inflated.
        devices = sourceSelectionViewController.getDevices();
        services = sourceSelectionViewController.getServices();

        updateAdapter();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view controller is torn down together with the fragment, after the superclass
        // cleanup.
        sourceSelectionViewController.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Services are re-read on every resume. setServices posts the adapter rebuild to the UI
        // thread.
        refreshServices();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Three things must hold before anything happens: the result is OK, the extra is present,
        // and it is true. getBooleanExtra falls back to false when the extra is missing.
        if ((resultCode == Activity.RESULT_OK) && (data.hasExtra("RESULT_IMPORT_ACTIVATED"))
                && (data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false))) {
            refreshServices();
            if (data.hasExtra("RESULT_IMPORT_SERVICE")) {
                String serviceName = data.getStringExtra("RESULT_IMPORT_SERVICE");
                if (serviceName != null) {
                    // The service is looked up by name through the controller. If no service has
                    // that name, nothing is launched.
                    Service service = sourceSelectionViewController.getService(serviceName);
                    if (service != null)  {
                        launchSourceFilteredView(service);
                    }
                }
            }
        }
    }


    private void refreshServices() {
        setServices(sourceSelectionViewController.getServices());
    }

    @Override
    public void setDevices(List<Device> devices) {
        // When the fragment is not attached, getActivity returns null and the update is dropped.
        // Otherwise both the field write and the rebuild run together on the UI thread, which is
        // where RecyclerView adapter changes must happen.
        if(getActivity() != null){
            getActivity().runOnUiThread(() -> {
                this.devices = devices;
                updateAdapter();
            });
        }

    }

    @Override
    public void setServices(List<Service> services) {
        if(getActivity() != null){
            getActivity().runOnUiThread(() -> {
                this.services = services;
                updateAdapter();
            });
        }
    }

    @Override
    public void notifyCallerOfSelectedDevice(Device device) {
        launchSourceFilteredView(device);
    }

    @Override
    public void notifyCallerOfSelectedService(Service service) {
        // A service counts as imported when any of its sources matches the plugin's media types.
        // Only then is the filtered view opened; otherwise the service settings screen is shown.
        if (serviceIsImported(service)) {
            launchSourceFilteredView(service);
        } else {
            launchServiceConnectionView(service);
        }
    }

    private boolean serviceIsImported(Service service) {
        return service.getIsAnySourceImported(sourcePlugin.getSapiMediaTypes());
    }

    private void launchServiceConnectionView(Service service) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        AndroidDisplayManager adm = new AndroidDisplayManager(getContext(), controller.getLocalization());
        // The settings screen is shown with this fragment as its origin, and the service name is
        // passed under SERVICE_NAME_PARAM.
        adm.showScreenFromFragment(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, this, params);
        MainScreenController mainScreenController = controller.getMainScreenController();
        // Not every host has a main screen controller, so it is flagged only when one exists.
        if (mainScreenController != null) {
            mainScreenController.setChildShown();
        }

    }

    /**
     * Launches a simple view of all media items from a source and a device.
     */
    private void launchSourceFilteredView(Device device) {
        Intent intentSourceFilteredView = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The filtered view receives the source id and device id as extras under the keys
        // _sourceId and _device.
        intentSourceFilteredView.putExtra("_sourceId", sourcePlugin.getId());
        intentSourceFilteredView.putExtra("_device", device.getDeviceId());
        startActivity(intentSourceFilteredView);
    }

    /**
     * Launches a simple view of all media items filtered by source and service.
     * @param service
     */
    private void launchSourceFilteredView(Service service) {
        Intent intentSourceFilteredView = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // This overload sends the service name under _service in place of a device id.
        intentSourceFilteredView.putExtra("_sourceId", sourcePlugin.getId());
        intentSourceFilteredView.putExtra("_service", service.getServiceName());
        startActivity(intentSourceFilteredView);
    }
}
