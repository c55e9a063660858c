/*
 * Shows the user's stored profile picture, or a placeholder, in an image view, and lets a tap open
 * the picture editing screen when a connection is available. When that screen returns a file path,
 * the image is decoded, center-cropped to a square and shown at once, then uploaded as a
 * background network task. A failed upload shows a message and reloads the stored picture. While
 * the view exists, the fragment listens on the bus for profile updates and reloads the picture on
 * each one.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.jazz.androidsync.R;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This aims to set and choose a profile picture
 */

public class ChooseProfilePictureFragment extends Fragment implements TaskListener, BusMessageHandler {

    private static final String TAG_LOG = ChooseProfilePictureFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult; results
     * carrying any other code are ignored.
     */
    public static final int CHOOSE_PICTURE_PROFILE_RESULT = 11;

    /**
     * Assigned in onCreateView; every method that sets an image assumes it is already set.
     */
    private ImageView choosePic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View layout = inflater.inflate(R.layout.frachooseprofilepicture, viewGroup, false);

        choosePic = layout.findViewById(R.id.account_imageview);

        // The picture loads before the bus handler is registered, so the first image comes from
        // this call rather than from a message.
        updateProfilePictureView();

        // Any ProfileUpdatedMessage on the bus reloads the picture through receiveMessage, until
        // onDestroyView.
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        choosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChoosePictureProfileScreen();
            }
        });

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    private void updateProfilePictureView() {
        // ProfileHelper supplies the stored picture; if its Maybe completes empty, the large
        // placeholder is used instead. observeOn moves delivery to the main thread, so
        // setImageDrawable runs on the UI thread.
        Maybe<Drawable> profilePicture = new ProfileHelper()
                .getProfilePicture()
                .switchIfEmpty(Maybe.just(getResources().getDrawable(R.drawable.image_account_placeholder_large)))
                .observeOn(AndroidSchedulers.mainThread());
        profilePicture.subscribe(choosePic::setImageDrawable);
    }

    public void openChoosePictureProfileScreen() {
        final Controller controller = Controller.getInstance();
        final Screen currentScreen = (Screen) getActivity();

        // The localized no_connection_toast text goes to the display manager with the check, and
        // the edit screen starts only when the check returns true.
        boolean isConnectionAvailable = controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(currentScreen,
                controller.getLocalization().getLanguage("no_connection_toast"));

        if (isConnectionAvailable) {
            Intent intent = new Intent(getActivity().getApplicationContext(), AndroidEditPictureAccountScreen.class);
            startActivityForResult(intent, CHOOSE_PICTURE_PROFILE_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String pictureProfileSelected = null;
        File imageProfileFile = null;

        // A null intent or another request code does nothing, and resultCode is not examined, so
        // only a non-empty extra makes a result count.
        if (requestCode == CHOOSE_PICTURE_PROFILE_RESULT && data != null) {

            pictureProfileSelected = data.getStringExtra("picture_selected_ok");

            if (pictureProfileSelected != null && !pictureProfileSelected.isEmpty()) {
                if (pictureProfileSelected.startsWith("file://")) {
                    pictureProfileSelected = pictureProfileSelected.substring("file://".length());
                }

                // The preview is shown before the upload is scheduled, whether or not the upload
                // starts.
                setPictureProfile(pictureProfileSelected);

                try {
                    imageProfileFile = new File(pictureProfileSelected);
                    // A missing file schedules no upload; setPictureProfile checks existence too,
                    // so nothing is shown either.
                    if (imageProfileFile.exists()) {
                        //upload new picture
                        final Controller controller = Controller.getInstance();

                        ProfileHelper.UploadProfilePictureTask task = new ProfileHelper.UploadProfilePictureTask(imageProfileFile);
                        // The fragment receives the task's start, completion and failure callbacks
                        // below.
                        task.setTaskListener(this);
                        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 20, 10);

                        // The monitoring event is sent only when an upload was actually scheduled.
                        controller.getMonitor().sendEvent(MonitorReporterUtils.Event.SELECT_PROFILE_PHOTO.toString());
                    }
                } catch (Exception e) {
                    // Any exception from the file check or the scheduling is logged and swallowed,
                    // so the preview stays visible.
                    Log.error(TAG_LOG, "Error decoding file " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Shows the image at the given path, cropped to a square, as profile picture
     *
     * @param filePath path of the image, optionally prefixed by "file://"
     */
    public void setPictureProfile(String filePath) {
        // Stays null when the path is empty, the file is missing or decoding fails, and then the
        // current image is kept.
        Bitmap bitmap = null;

        if (filePath != null && !filePath.isEmpty()) {

            // Needed for callers that pass a raw URI; for a path already stripped in
            // onActivityResult this does nothing.
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring("file://".length());
            }

            File imageFile = new File(filePath);

            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                try (FileInputStream inputStream = new FileInputStream(imageFile)) {
                    Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream, null, options);

                    if (tempBitmap != null) {
                        // For a 1200x800 image dim is 800, and extractThumbnail center-crops it to
                        // 800x800.
                        int dim = Math.min(tempBitmap.getWidth(), tempBitmap.getHeight());
                        bitmap = ThumbnailUtils.extractThumbnail(tempBitmap, dim, dim);
                    }

                } catch (IOException e) {
                    // Only IOException lands here; when decodeStream returns null the method
                    // leaves the image unchanged without logging.
                    Log.debug(TAG_LOG, "Error decode stream to bitmap.");
                }
            }
        }

        if (bitmap != null) {
            setPictureProfile(bitmap);
        }
    }

    private void setPictureProfile(final Drawable pictureDrawable) {
        // Posting to the UI thread lets this run from any thread; it needs the fragment to still
        // be attached, because getActivity must not be null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pictureDrawable != null) {
                    choosePic.setImageDrawable(pictureDrawable);
                }
            }
        });
    }

    private void setPictureProfile(Bitmap bitmap) {
        setPictureProfile(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            updateProfilePictureView();
        }
    }

    @Override
    public void onTaskStarted() {
        Log.debug(TAG_LOG, "upload picture started");
    }

    @Override
    public void onTaskCompleted(Result result) {
        Log.debug(TAG_LOG, "upload picture completed");
    }

    /**
     * Shows the localized error, then reloads the stored picture so the optimistic preview is
     * replaced.
     */
    @Override
    public void onTaskFailed() {
        Controller.getInstance().getDisplayManager().showMessage((Screen) getActivity(),
                Controller.getInstance().getLocalization().getLanguage("error_updating_profile_picture_error"));
        updateProfilePictureView();
    }

    /**
     * Asks for the task callbacks on a separate thread; updateProfilePictureView still switches to
     * the main thread itself.
     */
    @Override
    public boolean runOnSeparateThread() {
        return true;
    }
}
