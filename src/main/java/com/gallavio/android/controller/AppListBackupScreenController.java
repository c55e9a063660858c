/*
 * Plugs the app list types into the generic snapshot backup screen. The backup controller writes
 * the app list. The restore controller turns the file's JSON into an AppListSnapshot and emits one
 * state that carries it.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.ApplistSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;

/**
 * App list backup screen. A restore installs nothing: it parses the picked snapshot and hands it
 * to the screen, which lists its apps.
 */
public class AppListBackupScreenController extends SnapshotBackupScreenController<AppListSnapshot> {

    public AppListBackupScreenController(Context context, Observable<UIEvent> uiEvents) {
        super(context, uiEvents);
    }

    /**
     * The base constructor calls this, so it may use only its argument and no fields of this
     * class.
     */
    @Override
    protected SnapshotBackupController<AppListSnapshot> createBackupController(Context context) {
        return new ApplistSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<AppListSnapshot> createRestoreController() {
        // The base class creates a new restore controller for each restore request; the saver
        // emits exactly one state and completes.
        return new SnapshotRestoreController<>(
                json -> JsonParserImpl.getNewInstance().fromJson(json, AppListSnapshot.class),
                snapshot -> Observable.just(new UIStateAppListRestoreSuccess(snapshot)));
    }

    /**
     * The screen reads the parsed snapshot from this state to list its apps.
     */
    public static class UIStateAppListRestoreSuccess implements UIState {
        private final AppListSnapshot model;

        public UIStateAppListRestoreSuccess(AppListSnapshot model) {
            this.model = model;
        }

        public AppListSnapshot getModel() {
            return model;
        }
    }
}
