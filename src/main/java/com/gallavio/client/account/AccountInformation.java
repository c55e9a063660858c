package com.gallavio.client.account;

/**
 * What the client knows of the account after a change of its profile picture: the picture and
 * whether the server took it.
 */
public class AccountInformation {

    private byte[] pictureProfile;
    private boolean uploadPictureProfile;

    public AccountInformation(byte[] pictureProfile, boolean uploadPictureProfile) {
        this.pictureProfile = pictureProfile;
        this.uploadPictureProfile = uploadPictureProfile;
    }

    public byte[] getPictureProfile() {
        return pictureProfile;
    }

    /**
     * True when the picture has been uploaded to the server.
     */
    public boolean isUploadPictureProfile() {
        return uploadPictureProfile;
    }
}
