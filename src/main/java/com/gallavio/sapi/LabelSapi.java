/*
 * Declares the label count call of the SAPI, which takes an origin query parameter.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.label.LabelCountWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LabelSapi {

    @GET("/sapi/label?action=count")
    Call<BaseApiWrapper<LabelCountWrapper>> getCount(@Query("origin") String origin);
}
