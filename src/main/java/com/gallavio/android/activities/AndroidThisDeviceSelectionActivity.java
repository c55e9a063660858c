/*
 * Lists two actions for the current device, securing content and freeing up storage, as rows with
 * an icon, a title, a description and an optional attention marker. Each row is an Entry subclass.
 * The entry supplies its text from Localization, reads its attention flag from UIUtils when it is
 * constructed, and opens its own screen through the DisplayManager when tapped. The list is
 * rebuilt with a fresh adapter on every resume, so attention markers reflect the state at that
 * moment.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.UIUtils;
import com.jazz.androidsync.R;

import java.util.ArrayList;

public class AndroidThisDeviceSelectionActivity extends ScreenBasicFragmentActivity implements Screen {
    /**
     * Tag for logging
     */
    private static final String TAG_LOG = "AndroidThisDeviceSelectionActivity";

    private ListView listView;

    /**
     * Shared by the click listener and the adapter; list position i in the ListView is index i
     * here.
     */
    private ArrayList<Entry> entries;

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thisdevice_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.thisdevice_selection_title);
        // Entries must exist before the list view is set up, because both the adapter and the
        // click handler read them.
        initializeEntries();
        initializeListView();
    }

    private void initializeListView() {
        listView = (ListView) findViewById(R.id.act_thisdevice_selection_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the entries field at click time, so after updateUi swaps in a new list,
                // clicks use the new one.
                Entry entry = entries.get(i);
                entry.triggered();
            }
        });
        ThisDeviceSelectionAdapter adapter = new ThisDeviceSelectionAdapter(this, entries);
        listView.setAdapter(adapter);
    }

    private void initializeEntries() {
        entries = new ArrayList<Entry>();
        entries.add(new SecureEntry());
        entries.add(new FreeUpStorageEntry());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    /**
     * Recreates the entries so their attention flags are read again from UIUtils. Because onResume
     * also follows onCreate, the list is built twice on first start.
     */
    private void updateUi() {
        initializeEntries();
        listView.setAdapter(new ThisDeviceSelectionAdapter(this, entries));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate behaves exactly like back and closes this activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Activity getUiScreen() {
        return this;
    }

    /**
     * Subclasses fix the icon and attention flag at construction and supply text and action on
     * demand.
     */
    private static abstract class Entry {
        /**
         * Read directly by the adapter to choose the attention marker's visibility.
         */
        private final boolean attentionIcon;
        public int imageResource;

        public abstract String getTitle();
        public abstract String getDescription();

        public Entry(int imageResource, boolean attention) {
            this.attentionIcon = attention;
            this.imageResource = imageResource;
        }

        public abstract void triggered();
    }

    private static class SecureEntry extends Entry {
        public SecureEntry() {
            super(R.drawable.thisdevice_secure_thumb, UIUtils.isDisplaySecureStuffAttentionIcon());
        }

        @Override
        public String getTitle() {
            return Controller.getInstance().getLocalization().getLanguage("thisdevice_selection_secure_title");
        }

        @Override
        public String getDescription() {
            return Controller.getInstance().getLocalization().getLanguage("thisdevice_selection_secure_description");
        }

        @Override
        public void triggered() {
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            displayManager.showScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
        }
    }

    private static class FreeUpStorageEntry extends Entry {
        public FreeUpStorageEntry() {
            super(R.drawable.thisdevice_free_thumb, UIUtils.isDisplayExpandPhoneAttentionIcon());
        }

        @Override
        public String getTitle() {
            Controller controller = Controller.getInstance();
            return controller.getLocalization().getLanguage("thisdevice_selection_freestorage_title");
        }

        @Override
        public String getDescription() {
            Controller controller = Controller.getInstance();
            Localization localization = controller.getLocalization();
            String description = localization.getLanguage("thisdevice_selection_freestorage_description");
            // Fills the ${APP_NAME} placeholder with the localized app name. For example, "Free
            // space used by ${APP_NAME}" becomes "Free space used by Sync" when app_name is
            // "Sync".
            description = StringUtil.replaceAll(description, "${APP_NAME}", localization.getLanguage("app_name"));
            return description;
        }

        @Override
        public void triggered() {
            Controller controller = Controller.getInstance();
            DisplayManager displayManager = controller.getDisplayManager();
            displayManager.showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
        }
    }

    private static class ThisDeviceSelectionAdapter  extends ArrayAdapter<Entry> {
        public ThisDeviceSelectionAdapter(Context context, ArrayList<Entry> entries) {
            // The resource id is 0 because getView inflates its own row layout instead of relying
            // on ArrayAdapter's default.
            super(context, 0, entries);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when the list offers one and only inflates a new row when none
            // is available.
            if (view == null) {
                LayoutInflater in = LayoutInflater.from(getContext());
                view = in.inflate(R.layout.lay_thisdevice_selection_entry, viewGroup, false);
            }
            TextView text1 = (TextView) view.findViewById(R.id.lay_thisdevice_selection_entry_text);
            TextView description = (TextView) view.findViewById(R.id.lay_thisdevice_selection_entry_description);
            ImageView icon = (ImageView)view.findViewById(R.id.lay_thisdevice_selection_entry_image);
            ImageView attention = (ImageView)view.findViewById(R.id.lay_thisdevice_selection_entry_attention);
            Entry item = getItem(i);

            // GONE rather than INVISIBLE, so a row without attention leaves no empty space for the
            // marker.
            attention.setVisibility(item.attentionIcon?View.VISIBLE:View.GONE);
            text1.setText(item.getTitle());
            icon.setImageResource(item.imageResource);
            description.setText(item.getDescription());
            return view;
        }
    }
}
