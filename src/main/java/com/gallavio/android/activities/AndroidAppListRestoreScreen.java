/*
 * Lists the apps from a saved app-list snapshot next to the apps installed on the device, and
 * marks each entry as installed or not. onStart reads the snapshot from the intent extra, gets the
 * device app list, and builds a controller whose view model drives a progress view and the list
 * adapter. onStop clears these subscriptions, so each onStart builds them again. Tapping an entry
 * opens its store page, and each row loads its icon asynchronously.
 */
package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.PackageManagerWrapper;
import com.gallavio.android.controller.AppListRestoreScreenController;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.smsbackup.AppEntry;
import com.jazz.androidsync.R;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class AndroidAppListRestoreScreen extends BasicFragmentBackActivity implements com.gallavio.client.ui.AppListRestoreScreen {

    private View headerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_app_list_restore);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ListView lvAppList = (ListView) findViewById(R.id.applist_listview);
        Single backupsAppListSingle =
                Single.just(((AppListSnapshot) getIntent().getExtras().getSerializable("PARAM_RESTORE_APPLICATIONS")).getEntries());
        Single<ArrayList<AppEntry>> deviceAppsSingle = PackageManagerWrapper.getAllApps(this);

        AppListRestoreScreenController controller = new AppListRestoreScreenController(backupsAppListSingle, deviceAppsSingle);
        cd().add(
                controller.getViewModel()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> showProgress())
                        .subscribe(uiEntries -> {
                            hideProgress();
                            // onStart runs again after each onStop, so the null check keeps a
                            // second header from being added to the same ListView. The header is
                            // added as not selectable.
                            if (headerView == null) {
                                headerView = getLayoutInflater().inflate(R.layout.applist_listview_header, null);
                                lvAppList.addHeaderView(headerView, null, false);
                            }
                            // Each emission replaces the adapter with a new one built from the
                            // latest entries.
                            lvAppList.setAdapter(new AppListAdapter(this, uiEntries));
                        })
        );

        lvAppList.setOnItemClickListener((parent, view, position, id) -> {
            // With a header, parent.getAdapter() is the header-wrapping adapter, so getItem maps
            // the position, which counts the header, to the right entry.
            AppListRestoreScreenController.UIEntry entry = (AppListRestoreScreenController.UIEntry) parent.getAdapter().getItem(position);
            openPlayStore(entry);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        cd().clear();
    }

    private void showProgress() {
        findViewById(R.id.applist_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.applist_listview).setVisibility(View.INVISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.applist_loading).setVisibility(View.GONE);
        findViewById(R.id.applist_listview).setVisibility(View.VISIBLE);
    }

    private void openPlayStore(AppListRestoreScreenController.UIEntry entry) {
        try {
            // The market scheme opens the store app; if no activity can handle it,
            // ActivityNotFoundException falls back to the web store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entry.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + entry.getPackageName())));
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_RESTORE_SCREEN;
    }

    private static class AppListAdapter extends ArrayAdapter<AppListRestoreScreenController.UIEntry> {

        public AppListAdapter(@NonNull Context context, AppListRestoreScreenController.UIEntry[] objects) {
            super(context, R.layout.lay_applist_entry, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            AppListRestoreScreenController.UIEntry entry = getItem(position);

            // A recycled row view is reused; only the first use inflates the layout.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(R.layout.lay_applist_entry, parent, false);
            }

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.applist_entry_icon);
            // The tag holds the disposable of the icon load for the row's previous entry.
            // Disposing it stops a late icon from an old entry landing on a recycled row.
            Object previousLoad = ivIcon.getTag();
            if (previousLoad instanceof Disposable) {
                ((Disposable) previousLoad).dispose();
            }
            Maybe<Drawable> drawableMaybe = PackageManagerWrapper.getIconForApp(getContext(), entry.getPackageName())
                    .observeOn(AndroidSchedulers.mainThread());
            // Any icon load error shows the platform's default app icon.
            ivIcon.setTag(drawableMaybe.subscribe(
                    drawable -> ivIcon.setImageDrawable(drawable),
                    (throwable) -> ivIcon.setImageResource(android.R.drawable.sym_def_app_icon)
            ));
            ((TextView)convertView.findViewById(R.id.applist_entry_title)).setText(entry.getAppName());

            // The installed flag selects the localization key for the row's state text.
            String state = entry.isInstalled() ? "applist_restore_installed" : "applist_restore_uninstalled";
            ((TextView)convertView.findViewById(R.id.applist_entry_state)).setText(Controller.getInstance().getLocalization().getLanguage(state));
            return convertView;
        }
    }
}
