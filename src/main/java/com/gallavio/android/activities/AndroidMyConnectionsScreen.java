/*
 * Android screen that lists the user's cloud-service connections, lets the user open one, and
 * holds a notification checkbox. onCreate wires the list, the header and the checkbox, then builds
 * a MyConnectionsScreenController around this screen. The list receives its data through
 * setMyConnections and sends row clicks back to that controller. When a service settings or
 * view-connection screen returns a positive result, an analytics event is sent and this screen
 * asks the display manager to hide it. Every analytics event goes through reportAnalytics, which
 * sends only when monitoring is enabled and the user allowed it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.TooltipManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.MyConnectionsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Vector;

/**
 * My Connections: shows the connections associated to various cloud services
 */
public class AndroidMyConnectionsScreen extends ScreenBasicFragmentActivity implements MyConnectionsScreen {

    private static final String TAG_LOG = "AndroidMyConnectionsScreen";

    private Controller controller;
    private MyConnectionsScreenController myConnectionsScreenController;
    private Configuration configuration;
    private TextView headerTitle;
    private ListView myConnectionsList;
    private CheckBox checkboxNativeNotification;
    private LayoutInflater layoutInflater;

    private MyConnectionsListAdapter myConnectionsListAdapter;

    /**
     * Localization keys for the analytics origin; onCreate picks one by matching the
     * "MY_CONNECTIONS" intent extra against the literal strings "FROM_NOTIFICATION" and
     * "FROM_SIDEMENU".
     */
    private static final String FROM_SIDEMENU = "monitor_tag_my_connections_goto_side_menu";
    private static final String FROM_NOTIFICATION = "monitor_tag_my_connections_goto_native_notification";

    /**
     * Row icon drawables keyed by Service.getServiceName(); getView unboxes the looked-up value,
     * so the keys must match the service names the list is given.
     */
    private static final HashMap<String, Integer> serviceIcons;
    /**
     * View ids assigned to each row's "more" image, keyed by the same service names as
     * serviceIcons, so each service's image gets its own fixed id.
     */
    private static final HashMap<String, Integer> resourceIds;

    static {
        serviceIcons = new HashMap<String, Integer>();
        serviceIcons.put("facebook", R.drawable.myconnection_icon_facebook);
        serviceIcons.put("dropbox", R.drawable.myconnection_icon_dropbox);
        serviceIcons.put("gmail", R.drawable.myconnection_icon_gmail);
        serviceIcons.put("instagram", R.drawable.myconnection_icon_instagram);

        resourceIds = new HashMap<String, Integer>();
        resourceIds.put("facebook", R.id.myconnections_facebook_next);
        resourceIds.put("dropbox", R.id.myconnections_dropbox_next);
        resourceIds.put("gmail", R.id.myconnections_gmail_next);
        resourceIds.put("instagram", R.id.myconnections_instagram_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // The controller must be fetched first, because the analytics block below needs its
        // localization and configuration.
        controller = AppInitializer.i(getApplicationContext()).getController();
        configuration = controller.getConfiguration();

        // An opening analytics event is reported only when the intent carries extras; the ORIGIN
        // parameter is added only when the "MY_CONNECTIONS" extra is present as well.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Localization local = controller.getLocalization();
            String origin = b.getString("MY_CONNECTIONS");
            HashMap<String, String> params = new HashMap<String, String> ();
            params.put(MonitorReporterUtils.Extra.ACTION.toString(), controller.getLocalization().getLanguage("monitor_tag_my_connections_goto"));
            if (origin != null) {
                String s = "";
                switch (origin) {
                    case "FROM_NOTIFICATION": {
                        s = AndroidMyConnectionsScreen.FROM_NOTIFICATION;
                        break;
                    }
                    case "FROM_SIDEMENU": {
                        s = AndroidMyConnectionsScreen.FROM_SIDEMENU;
                        break;
                    }
                }
                params.put(MonitorReporterUtils.Extra.ORIGIN.toString(), local.getLanguage(s));
            }
            reportAnalytics(local.getLanguage("monitor_tag_my_connections"), params);
        }

        // Kept in a field because the adapter's getView reuses it to inflate rows.
        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.actmyconnections);

        // The header is added as not selectable, so tapping it fires no item click. Because of the
        // header, ListView wraps the adapter, and getItemAtPosition below maps the shifted
        // position back to the right Service.
        View header = layoutInflater.inflate(R.layout.vwmyconnectionsheader, null);
        myConnectionsList = (ListView) findViewById(R.id.my_connections_list);
        // insert the header view
        myConnectionsList.addHeaderView(header, null, false);

        // The listener reads myConnectionsScreenController, which is only assigned a few lines
        // later; this works because clicks can arrive only after onCreate has returned.
        myConnectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                Service service = (Service)myConnectionsList.getItemAtPosition(position);
                myConnectionsScreenController.servicePressed(service);
            }

        });

        myConnectionsScreenController = new MyConnectionsScreenController(this,controller);
        headerTitle = (TextView) findViewById(R.id.my_connections_header_title);
        headerTitle.setText(myConnectionsScreenController.getHeaderTitleText());

        checkboxNativeNotification = (CheckBox) findViewById(R.id.my_connections_alert_checkbox);

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(myConnectionsScreenController.getScreenTitle());

        // Init the checkbox
        initCheckboxWidget();

    }

    /**
     * This method is called when the called screen returns to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are the ordinal of the launched screen's ScreenID, so a screen must be
        // started with that ordinal for its result to be matched here.
        if (requestCode==Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID.ordinal()) {
            Log.debug(TAG_LOG, "onActivityResult for Settings Service Screen");
            // Nothing happens unless the result is RESULT_OK and the extra exists and is true.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_IMPORT_ACTIVATED")) {
                Log.debug(TAG_LOG, "Service import activated");
                Boolean result = data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false);
                if (result) {
                    String serviceId = data.getStringExtra("RESULT_IMPORT_SERVICE");
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The "enabled" event is sent only for a non-empty service id, but closing the
                    // side menu and hiding this screen happen in either case.
                    if (StringUtil.isNotNullNorEmpty(serviceId)) {
                        params.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(serviceId));
                        params.put(MonitorReporterUtils.Extra.ACTION.toString(), "enabled");
                        reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_xcloud"), params);
                    }

                    // The main screen controller may not exist, for example when this screen was
                    // opened from a notification rather than the side menu, hence the null check.
                    if (controller.getMainScreenController() != null) {
                        controller.getMainScreenController().closeSlidingMenu();
                    }
                    controller.getDisplayManager().hideScreen(this);

                }
            }
        } else if (requestCode==Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            Log.debug(TAG_LOG, "onActivityResult for View Connection Service Screen");
            if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                Log.debug(TAG_LOG, "Service disconnected");
                Boolean result = data.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false);
                if (result) {
                    // In the disconnect case the service name comes from the screen controller,
                    // not from the returned intent.
                    String serviceId = myConnectionsScreenController.getServiceName();
                    if (StringUtil.isNotNullNorEmpty(serviceId)) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(serviceId));
                        params.put(MonitorReporterUtils.Extra.ACTION.toString(), "disabled");
                        reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_xcloud"), params);
                    }

                    if (controller.getMainScreenController() != null) {
                        controller.getMainScreenController().closeSlidingMenu();
                    }
                    controller.getDisplayManager().hideScreen(this);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.gallavio.android.activities.ScreenBasicFragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismiss all the tooltips that might be displayed
        TooltipManager.dismissAllBaloons(this);
    }

    @Override
    public void setMyConnections(Vector<Service> services) {
        // The adapter is created once and then only has its data swapped; setAdapter is still
        // called each time, which also covers the first call.
        if (myConnectionsListAdapter == null) {
            myConnectionsListAdapter = new MyConnectionsListAdapter(services);
        } else {
            myConnectionsListAdapter.updateServices(services);
        }
        myConnectionsList.setAdapter(myConnectionsListAdapter);
    }

    /**
     * Adapts a Vector of Service to list rows. A position indexes the vector directly and doubles
     * as the item id.
     */
    private class MyConnectionsListAdapter extends BaseAdapter {

        private Vector<Service> services;

        public MyConnectionsListAdapter(Vector<Service> services) {
            this.services = services;
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Service service = services.elementAt(position);
            View row;

            // Recycled rows are reused, so every per-row field below (text, icon, checkmark, id)
            // must be set on each bind, or values from an earlier service would remain.
            if (convertView != null) {
                row = convertView;
            } else {
                row = layoutInflater.inflate(R.layout.vwmyconnectionsrow,null);
            }

            ImageView rowImage = (ImageView) row.findViewById(R.id.my_connections_row_img);
            TextView rowTitle = (TextView) row.findViewById(R.id.my_connections_row_tag);
            ImageView rowCheckmark = (ImageView) row.findViewById(R.id.my_connections_row_checkmark);

            rowTitle.setText(service.getDisplayName());
            rowImage.setBackgroundResource(serviceIcons.get(service.getServiceName()));

            // GONE rather than INVISIBLE, so a service that is not imported shows no checkmark and
            // leaves no empty space for one.
            if (myConnectionsScreenController.isServiceImported(service)) {
                rowCheckmark.setVisibility(View.VISIBLE);
            } else {
                rowCheckmark.setVisibility(View.GONE);
            }

            // Give the "more" image a per-service id
            ImageView serviceMore = (ImageView) row.findViewWithTag("my_connections_row_more");
            serviceMore.setId(resourceIds.get(service.getServiceName()));

            return row;
        }

        /**
         * Replaces the list reference instead of copying it, then notifyDataSetChanged makes the
         * ListView rebind its visible rows.
         */
        public void updateServices(Vector<Service> services) {
            this.services = services;
            notifyDataSetChanged();
        }
    }

    // Init the checkbox widget
    private void initCheckboxWidget() {
        // On API levels before 17 the checkbox's left padding is widened by 30dp. For example,
        // density 1.5 gives (int)(1.5*30 + 0.5) = (int)45.5 = 45 px, and density 2.0 gives 60 px;
        // the +0.5 rounds to the nearest pixel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before JELLY_BEAN_MR1 add 30dp of left padding to the checkbox
            final float converter =
                this.getResources().getDisplayMetrics().density;
            final int pixelSize = (int) (converter*30 + 0.5f);
            checkboxNativeNotification.setPadding(
                checkboxNativeNotification.getPaddingLeft() + pixelSize,
                checkboxNativeNotification.getPaddingTop(),
                checkboxNativeNotification.getPaddingRight(),
                checkboxNativeNotification.getPaddingBottom()
            );
        }

        // The initial state comes from the stored configuration; later changes go through the
        // screen controller.
        checkboxNativeNotification.setChecked(configuration.isMyConnectionsCheckBoxEnabled());
        checkboxNativeNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // onClick runs after the toggle, so isChecked already holds the new state. That
                // boolean is appended to the key, giving
                // "monitor_tag_my_connections_notification_true" or "..._false".
                boolean checkStatus = cb.isChecked();
                myConnectionsScreenController.setCheckboxStatus(checkStatus);

                HashMap<String, String> params2 = new HashMap<String,String>();
                params2.put("action", controller.getLocalization().getLanguage("monitor_tag_my_connections_notification_" + checkStatus));
                reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_my_connections"), params2);
            }

        });
    }

    /**
     * Fetches the controller again and checks it for null, then sends only when the monitor
     * framework is enabled and the user allowed sending information. The event itself goes through
     * the Controller.getInstance() singleton. The attributes map must not be null when trace
     * logging is on, since its toString is logged.
     */
    public void reportAnalytics(final String tag, final HashMap<String,String> attributes) {
        Controller controller = AppInitializer.i(getApplicationContext()).getController();
        if ((controller != null) && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + attributes.toString());
            }
            Controller.getInstance().getMonitor().sendEvent(tag, attributes);
        }
    }

    /* (non-Javadoc)
     * @see com.gallavio.android.activities.ScreenBasicFragmentActivity#getScreenId()
     */
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item acts as a back press; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see com.gallavio.android.activities.ScreenBasicFragmentActivity#getUiScreen()
     */
    @Override
    public Activity getUiScreen() {
        return this;
    }
}
