package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;
import com.gallavio.dal.EditPictureFeatureCompat;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Android implementation of UserDataDeleter.
 */
public class AndroidUserDataDeleter extends UserDataDeleter {

    private final String TAG_LOG = AndroidUserDataDeleter.class.getSimpleName();

    private Context appContext;

    public AndroidUserDataDeleter(Controller controller, Context appContext) {
        super(controller);
        this.appContext = appContext;
    }

    @Override
    public void resetUserData() {
        // The shared reset runs first. The Android-specific cleanup below comes after it.
        super.resetUserData();

        try {
            // Contacts are only deleted when the permission is granted; otherwise the step is
            // silently skipped.
            if (Permissions.Check.from(appContext).isContactsPermissionGranted()) {
                new GallavioContactManager(appContext).deleteAll();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to reset PIM data", e); //don't fail the entire operation if PIM cleanup fails
        }


        // Delete pending repositories
        PendingUploadRepository.getInstance(appContext).deleteAll();
        // Both pending transfer queues are cleared even if the contact cleanup above failed.
        PendingDownloadRepository.getInstance(appContext).deleteAll();

        // The next user's photo editing is asked anew, not taken from this user's answer or from
        // this user's feature list kept in the app's store
        controller.getStore().reset();
        // The store's reset tells no one: the transfer triggers and views learn that the next
        // user's uploads and downloads are not paused, as on a new phone
        UploadTransferControlRepository.getInstance().save(TransferControlStatus.Playing);
        DownloadTransferControlRepository.getInstance().save(TransferControlStatus.Playing);
        EditPictureFeatureCompat.dispose();

        resetExternalAccountManager();
    }

    /**
     * Protected so a subclass can change or skip the external account reset, which always runs
     * last.
     */
    protected void resetExternalAccountManager() {
        AppInitializer.i(appContext).getExternalAccountManager().reset();
    }
}
