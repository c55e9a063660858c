/*
 * Downloads profile pictures for the current user, a family member or a label member. All three
 * use the same "profile/photo" query with the "photodownload" action and differ only in their
 * extra parameters. Each method returns the raw image bytes, or null when the server reply holds
 * an error or the call throws; errors are parsed and logged, never thrown. getNewInstance wires a
 * SapiHandler from the controller's configuration and its credentials provider.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.Log;

import java.util.Vector;

public class ProfilePictureSapiManager
        implements IProfilePictureSapiManager {

    private static final String TAG_LOG = ProfilePictureSapiManager.class.getSimpleName();

    /**
     * Set once in the constructor and used for every request.
     */
    private SapiHandler sapiHandler;

    public static IProfilePictureSapiManager getNewInstance() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.getCredentialsProvider());
        return new ProfilePictureSapiManager(sapiHandler);
    }

    public ProfilePictureSapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    @Override
    public byte[] getCurrentUserProfilePicture() {
        try {
            byte[] result = sapiHandler.query("profile/photo",
                    "photodownload", "GET");
            if (SapiResultError.hasError(result)) {
                Log.error(TAG_LOG, () -> "Error getting account picture profile");
                handleErrorInResponse(result);
                return null;
            }
            Log.debug(TAG_LOG, () -> "Getting account picture profile went ok!");
            return result;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting account picture profile", e);
            return null;
        }
    }

    @Override
    public byte[] getFamilyMemberProfilePicture(String familyMemberId) {
        byte[] result;
        try {
            Vector<String> extraParams = new Vector<>();
            // Parameters are name=value strings, so an id of 42 becomes "familymember=42".
            extraParams.addElement(
                    String.format("%s=%s", "familymember", familyMemberId));
            result = sapiHandler.query("profile/photo",
                    "photodownload", extraParams, "GET");
            // Checked before returning so an error body is not mistaken for image data.
            if (SapiResultError.hasError(result)) {
                Log.error(TAG_LOG, () -> "Error getting family member picture profile");
                handleErrorInResponse(result);
                return null;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Unable to get family member profile picture from server", e);
            return null;
        }
        // result is set on every path that reaches here, because each failure returns early.
        return (result.length == 0) ? null : result;
    }

    @Override
    public byte[] getLabelMemberProfilePicture(String labelId, String labelMember) {
        try {
            Vector<String> extraParams = new Vector<>();
            // Both label parameters are sent, for example labelid=7 and labelmember=m1.
            extraParams.addElement(
                    String.format("%s=%s", "labelid", labelId));
            extraParams.addElement(
                    String.format("%s=%s", "labelmember", labelMember));
            byte[] result = sapiHandler.query("profile/photo",
                    "photodownload", extraParams, "GET");
            if (SapiResultError.hasError(result)) {
                Log.error(TAG_LOG, () -> "Error getting account picture profile for label member");
                handleErrorInResponse(result);
                return null;
            }
            return result;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting account picture profile for label member", e);
            return null;
        }
    }

    /**
     * Logs the parsed error if the reply can be parsed; otherwise it logs nothing.
     */
    private void handleErrorInResponse(byte[] serverError) {
        SapiResultError sapiResultError =
                SapiResultError.extractFromSapiResponse(serverError);
        if (sapiResultError != null) {
            Log.error(TAG_LOG, () -> sapiResultError.toString());
        }
    }

}
