/*
 * Declares the profile and device-list calls of the SAPI as Retrofit Calls.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.wrappers.UserDataWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The profile calls of the LightClient.
 */
public interface SapiService {

    /**
     * The selector goes out as the userid query parameter; Retrofit drops any query parameter
     * whose value is null.
     */
    @GET("/sapi/profile?action=get")
    Call<BaseApiWrapper<UserDataWrapper>> getUser(@Query("userid") String selector,
                                                  @Query("validationkey") String validationKey);

    @GET("/sapi/profile/device?action=get")
    Call<BaseApiWrapper<UserDataWrapper>> getDeviceList(@Query("userid") String selector);
}
