/*
 * Drives a login screen in MVI style: intents arrive through processIntents, become view states,
 * and states() exposes them. The stream begins with an open state carrying the login URL. A Loaded
 * intent whose URL holds code and state parameters triggers a validate call, shown as loading and
 * then validated, sapiError or error. A validated result also stores the tokens into the
 * configuration. A LoadedWithError intent becomes a networkError state.
 */
package com.gallavio.domain.mobileconnect;

import android.arch.lifecycle.ViewModel;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.domain.oauth.ValidateTokenParser;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.client.IMobileConnectClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.credential.ValidateTokens;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class MobileConnectViewModel extends ViewModel {

    private static final String TAG_LOG = "MobileConnectViewModel";

    /**
     * Relay that bridges callers' intent streams into the state pipeline; only items reach it, so
     * a caller's stream completing does not end the states.
     */
    private PublishRelay<MobileConnectViewIntent> viewIntents = PublishRelay.create();

    private MobileConnectLoginUrlProvider loginUrlProvider = null;

    /**
     * Lets only the first state equal to open(login URL) through and passes every other state, so
     * a later identical open state is dropped. The URL is read from the provider on each
     * comparison.
     */
    private ObservableTransformer<MobileConnectViewState, MobileConnectViewState> intentFilter =
            observable -> observable.publish(
                    shared ->
                            Observable.merge(
                                    shared.filter(
                                            viewState -> viewState.equals(
                                                    MobileConnectViewState.open(loginUrlProvider.getLoginUrl())))
                                            .take(1),
                                    shared.filter(
                                            viewState -> !viewState.equals(
                                                    MobileConnectViewState.open(loginUrlProvider.getLoginUrl())))
                            ));

    /**
     * Splits the shared intent stream by type and merges the two handlers' state streams, so
     * intents of any other type produce no state.
     */
    private final ObservableTransformer<MobileConnectViewIntent, MobileConnectViewState> actionProcessor =
            observable -> observable.publish(
                    shared -> {

                        ArrayList<Observable<? extends MobileConnectViewState>> list = new ArrayList<>();
                        list.add(shared.ofType(MobileConnectViewIntent.Loaded.class).compose(this.loadedIntentTransformer));
                        list.add(shared.ofType(MobileConnectViewIntent.LoadedWithError.class)
                                 .compose(this.loadedWithErrorIntentTransformer));
                        return Observable.merge(list);
                    });

    /**
     * Loaded intents whose URL lacks code or state are skipped. concatMap runs one validation at a
     * time in arrival order, and each emits loading first, then the mapped response, or error if
     * the call or the mapping fails.
     */
    private ObservableTransformer<MobileConnectViewIntent.Loaded, MobileConnectViewState> loadedIntentTransformer =
            observable -> observable.flatMapMaybe(loadedIntent -> getCodeAndState(loadedIntent))
                    .concatMap(codeState -> this.mobileConnectClient.validate(codeState.code(), codeState.state())
                        .toObservable()
                        .map(socialCredentialEntityBaseApiWrapper
                                     -> handleValidateResponse(socialCredentialEntityBaseApiWrapper))
                        .onErrorReturnItem(MobileConnectViewState.error())
                        .startWith(MobileConnectViewState.loading()));

    /**
     * Makes no network call and carries the failing URL into the networkError state.
     */
    private ObservableTransformer<MobileConnectViewIntent.LoadedWithError, MobileConnectViewState> loadedWithErrorIntentTransformer =
            observable -> observable.map(loadedWithErrorIntent
                                                 -> MobileConnectViewState
                                                         .networkError(loadedWithErrorIntent.url()));


    private IMobileConnectClient mobileConnectClient;

    private final Configuration configuration;

    private Observable<? extends MobileConnectViewState> viewStates;

    public MobileConnectViewModel(MobileConnectLoginUrlProvider loginUrlProvider,
                                  IMobileConnectClient mobileConnectClient,
                                  Configuration configuration) {

        this.loginUrlProvider = loginUrlProvider;
        this.mobileConnectClient = mobileConnectClient;
        this.configuration = configuration;

        // The order matters: intents become states, the open state is prepended, then the filter
        // runs. replay(1) with autoConnect(0) connects at construction, so intents are handled
        // with no subscriber, and each new subscriber gets the latest state first.
        viewStates = viewIntents
                        .compose(actionProcessor)
                        .startWith(MobileConnectViewState.open(loginUrlProvider.getLoginUrl()))
                        .compose(intentFilter)
                        .replay(1)
                        .autoConnect(0);
    }

    public Observable<? extends MobileConnectViewState> states() {
        return viewStates;
    }

    public void processIntents(Observable<MobileConnectViewIntent> intents) {
        // Intents are observed on the io scheduler, so validation and the token save run off the
        // caller's thread.
        intents.observeOn(Schedulers.io()).subscribe(viewIntents);
    }

    /**
     * A response error wins: its code is logged and returned as sapiError. Otherwise the tokens
     * are saved to the configuration, and the data, serialised with Gson, becomes the JSONObject
     * of the validated state. A JSONException propagates and becomes the error state upstream.
     */
    private MobileConnectViewState handleValidateResponse(BaseApiWrapper<ValidateTokens> apiWrapper)
            throws JSONException {
        if (apiWrapper.getError() != null) {
            String errorCode = apiWrapper.getError().getCode();
            Log.error(TAG_LOG, "error during social_credential validation " + errorCode);
            return MobileConnectViewState.sapiError(errorCode);
        } else {
            JSONObject validationResponse =
                    new JSONObject(new Gson().toJson(apiWrapper.getData()));

            ValidateTokenParser parser = ValidateTokenParser.from(apiWrapper.getData());
            parser.saveTo(configuration);

            return MobileConnectViewState.validated(validationResponse);
        }

    }

    private Maybe<CodeState> getCodeAndState(MobileConnectViewIntent.Loaded loadedIntent){
        try {
            // Each parameter maps to all its values, and only the first code and first state are
            // used; for example, "?code=a&state=b" gives CodeState(a, b). Any parsing exception is
            // logged and yields empty, so no state is emitted.
            Map<String, Vector<String>> params = StringUtil.getUrlQueryParameters(loadedIntent.url());


            if (params.get("code") == null || params.get("state") == null) {
                return Maybe.empty();
            } else {
                CodeState state = CodeState.from(params.get("code").firstElement(), params.get("state").firstElement());
                return Maybe.just(state);
            }

        } catch (Exception e) {

            Log.error(TAG_LOG, " unexpected exception ", e);

            return Maybe.empty();
        }
    }

    /**
     * Value pair of the authorization code and state read from a redirect URL, with the
     * constructor and equals generated by AutoValue.
     */
    @AutoValue
    abstract static class CodeState {
        static CodeState from(String code, String state) {
            return new AutoValue_MobileConnectViewModel_CodeState(code, state);
        }

        abstract String code();
        abstract String state();
    }



}
