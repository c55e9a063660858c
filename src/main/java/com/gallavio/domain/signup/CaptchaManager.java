package com.gallavio.domain.signup;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.SapiClientException;
import com.gallavio.sapi.client.captcha.CaptchaUrlClientFactory;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.util.Log;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Gets the captcha of the signup form from the server (GET /sapi/system/captcha?action=get,
 * unauthenticated) and keeps the token of the last one, which the signup request sends with the
 * text the user read in the image.
 */
public class CaptchaManager {

    private static final String TAG_LOG = CaptchaManager.class.getSimpleName();

    private final Configuration configuration;
    private final CaptchaUrlClientFactory captchaUrlClientFactory;

    private String captchaToken = null;

    public CaptchaManager(Configuration configuration, CaptchaUrlClientFactory captchaUrlClientFactory) {
        this.configuration = configuration;
        this.captchaUrlClientFactory = captchaUrlClientFactory;
    }

    /**
     * Emits the URL of a new captcha image. An error in the answer fails with a
     * SapiClientException carrying its code.
     */
    public Single<String> getNewCaptchaUrl() {
        return captchaUrlClientFactory.create()
                .getCaptcha()
                .map(this::handleCaptchaResponse)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The token of the captcha last fetched, null before the first one.
     */
    public synchronized String getCaptchaToken() {
        return captchaToken;
    }

    private String handleCaptchaResponse(BaseApiWrapper<CaptchaUrlClientFactory.CaptchaWrapper> response)
            throws SapiClientException {
        if (response.getError() != null || response.getData() == null) {
            String code = response.getError() != null ? response.getError().getCode() : null;
            String message = response.getError() != null ? response.getError().getMessage() : "No captcha";
            Log.error(TAG_LOG, "Cannot get a captcha: " + code);
            throw new SapiClientException(code, message);
        }
        synchronized (this) {
            captchaToken = response.getData().getToken();
        }
        return response.getData().getUrl();
    }
}
