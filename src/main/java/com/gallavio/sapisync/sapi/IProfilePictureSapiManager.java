package com.gallavio.sapisync.sapi;

/**
 * Profile pictures as raw image bytes; null when the server has none or fails.
 */
public interface IProfilePictureSapiManager {

    byte[] getCurrentUserProfilePicture();

    byte[] getFamilyMemberProfilePicture(String familyMemberId);

    byte[] getLabelMemberProfilePicture(String labelId, String labelMember);
}
