/*
 * Contract for getting new OAuth2 credentials; refreshToken reports an expired refresh token by
 * throwing RefreshTokenExpired.
 */
package com.gallavio.sapisync.sapi;

import android.content.Context;
import android.support.annotation.Nullable;

import com.gallavio.sync.OAuth2Credentials;

public interface OAuth2Authenticator {

    void setContext(@Nullable Context context);

    OAuth2Credentials refreshToken() throws TokenManager.RefreshTokenExpired;
}
