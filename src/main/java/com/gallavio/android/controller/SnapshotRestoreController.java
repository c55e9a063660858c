package com.gallavio.android.controller;

import com.gallavio.android.controller.SnapshotBackupScreenController.UIState;
import com.gallavio.functional.Function;

import io.reactivex.Observable;

/**
 * Restores a snapshot in two steps: parses the JSON of a backup file into the model, then saves
 * the model, reporting the states of the saving.
 */
public class SnapshotRestoreController<T> {

    private final Function<String, T> parser;
    private final Function<T, Observable<UIState>> saver;

    public SnapshotRestoreController(Function<String, T> parser, Function<T, Observable<UIState>> saver) {
        this.parser = parser;
        this.saver = saver;
    }

    public Observable<UIState> restore(String json) {
        return Observable.defer(() -> saver.apply(parser.apply(json)));
    }
}
