package com.gallavio.sapi.definition;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.media.ItemValidationStatusWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sapi API related to Media
 */
public interface MediaSapi {

    /**
     * Check the Validation status of Uploaded Content
     */
    @POST("/sapi/media?action=get-validation-status")
    Call<BaseApiWrapper<ItemValidationStatusWrapper>> getValidationStatus(@Body BaseApiWrapper<ItemValidationStatusWrapper> requestObject);
}
