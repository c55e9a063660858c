/*
 * Fetches the label count for an origin from the server through an ILabelClient, running the
 * blocking call on the io scheduler when the stream is subscribed.
 */
package com.gallavio.dal;

import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.client.ILabelClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class LabelRepository implements ILabelRepository {

    private static final String TAG_LOG = LabelRepository.class.getSimpleName();
    /**
     * Protected so subclasses can use or swap the client.
     */
    protected ILabelClient labelClient;

    public LabelRepository(ILabelClient labelClient) {
        this.labelClient = labelClient;
    }

    @Override
    public Observable<Integer> getLabelRemoteCount(String origin) {
        return getLabelRemoteCountFromServer(origin);
    }

    private Observable<Integer> getLabelRemoteCountFromServer(String origin) {
        return Observable
                .fromCallable(() -> {
                    Log.debug(TAG_LOG, () -> "getting label count from server");
                    // The wrapper carries either the count or an error; when an error is present,
                    // its code and message become a SapiClientException that reaches subscribers
                    // through onError.
                    BaseApiWrapper<Integer> baseApiWrapper = labelClient.getLabelRemoteCount(origin);
                    if (baseApiWrapper.getError() != null || baseApiWrapper.getData() == null) {
                        throw new SapiClientException(baseApiWrapper.getError().getCode(), baseApiWrapper.getError().getMessage());
                    }
                    return baseApiWrapper.getData();
                })
                .subscribeOn(Schedulers.io());
    }
}
