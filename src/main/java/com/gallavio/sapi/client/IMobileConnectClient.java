/*
 * Exchanges a login code and state for tokens as a single-result RxJava stream.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.credential.ValidateTokens;

import io.reactivex.Single;

public interface IMobileConnectClient {

    Single<BaseApiWrapper<ValidateTokens>> validate(String code, String state);
}
