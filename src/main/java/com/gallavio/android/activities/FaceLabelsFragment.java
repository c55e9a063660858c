/*
 * Extends LabelsFragment with a menu action that turns face recognition off. Its dependencies come
 * from CompositionRoot in onCreate. When the menu is prepared, values from the face feature stream
 * decide whether the disable item is shown. Choosing that item opens a confirmation dialog, and
 * its positive button runs the disable call on the io scheduler, then either finishes the activity
 * or shows an error toast.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.platform.DialogManager;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * LabelsFragment for Android Face Labelling
 */

public class FaceLabelsFragment extends LabelsFragment {

    private static String TAG_LOG = FaceLabelsFragment.class.getSimpleName();
    private DialogManager dialogManager;
    private FaceFeatureCompat faceFeatureCompat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the dialog manager and the face feature are set before any
        // menu callback uses them.
        injectDependencies();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_labels_face, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem disableFaceRecognition = menu.findItem(R.id.menuid_face_disable);

        // If the menu has no such item, nothing is subscribed.
        if(disableFaceRecognition == null) return;

        // The filter passes only values whose deactivatable flag differs from the item's current
        // visibility, so setVisible runs only when the state changes. Results are handled on the
        // main thread and errors are logged. Each call of this method adds a new subscription.
        cd().add(faceFeatureCompat.getFaceFeature()
                .filter(face -> face.isDeactivatableByUser() != disableFaceRecognition.isVisible())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(face -> disableFaceRecognition.setVisible(face.isDeactivatableByUser()), RXUtils.LOG_ERROR)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's result is ignored, and true is returned for every item, including items
        // this class does not handle.
        super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        if (itemId == R.id.menuid_face_disable) {
            showDialogToDisableFaceRecognition();

        }

        return true;
    }

    private void showDialogToDisableFaceRecognition() {
        String dialogTitle = getResources().getString(R.string.dialog_disable_face_recognition_title);
        String dialogMessage = getResources().getString(R.string.dialog_disable_face_recognition_message);
        String cancelButton = getResources().getString(R.string.dialog_disable_face_recognition_cancel_button);
        String disableButton = getResources().getString(R.string.dialog_disable_face_recognition_disable_button);
        Runnable disablePositiveAction = () -> disableFaceRecognition();
        Runnable disableNegativeAction = () -> {};


        // The disable text is passed as the positive button and the cancel text as the negative
        // one, whose action is empty.
        dialogManager.showAlertDialog(getActivity(), dialogTitle, dialogMessage, disableButton, disablePositiveAction, cancelButton, disableNegativeAction);
    }

    private void injectDependencies() {
        dialogManager = CompositionRoot.getDialogManager();
        faceFeatureCompat = CompositionRoot.getFaceFeatureCompat();
    }

    private void disableFaceRecognition() {
        Toast.makeText(getActivity(), R.string.toast_disable_face_in_progress, Toast.LENGTH_SHORT).show();

        // The in-progress toast appears before the call starts. Success finishes the activity, and
        // failure is logged and reported with a second toast; both outcomes run on the main
        // thread.
        cd().add(
                faceFeatureCompat.disableFaceFeature().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    () -> closeActivity(),
                    error -> showDisableError(error)
                )
        );
    }

    private void closeActivity() {
        Log.info(TAG_LOG, () -> "Face feature disabled");
        getActivity().finish();
    }

    private void showDisableError(Throwable error) {
        Log.error(TAG_LOG, () -> "Error disabling face feature", error);
        Toast.makeText(getActivity(), R.string.toast_disable_face_recognition_error, Toast.LENGTH_SHORT).show();
    }
}
