/*
 * Builds the single application-wide OkHttp client that signs server calls according to the kind
 * of credentials in use. getInstance creates one provider on the first call and returns that same
 * provider afterwards, so the arguments of later calls are ignored. The inherited getHttpClient
 * calls createHttpClient lazily; it starts from the shared base builder, adds the authentication
 * interceptor chosen from the credentials and customization, then adds the device interceptor.
 * Because the built client is cached, the interceptor is chosen once, from the credentials present
 * when the client is first built.
 */
package com.gallavio.sapisync.sapi;

import android.content.Context;

import com.gallavio.client.auth.firebase.FirebaseSDKWrapperFactory;
import com.gallavio.client.auth.firebase.FirebaseSDKWrapperI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.sso.SSOManager;
import com.gallavio.sapi.IAuthenticatedHttpClientProvider;
import com.gallavio.sapi.interceptor.DeviceInterceptor;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class AuthenticatedHttpClientProvider extends BaseHttpClientProvider implements IAuthenticatedHttpClientProvider {

    private static final String TAG_LOG = AuthenticatedHttpClientProvider.class.getSimpleName();

    private static AuthenticatedHttpClientProvider instance;

    private final CredentialsProvider credentialsProvider;
    private final Customization customization;
    private final Context context;

    /**
     * Creation is double-checked under the class lock, and the static instance keeps the first
     * caller's credentials provider, cookie manager, configuration, customization and context.
     */
    public static HttpClientProvider getInstance(CredentialsProvider credentialsProvider,
                                                 CookieManagerProvider cookieManagerProvider,
                                                 Configuration configuration,
                                                 Customization customization,
                                                 Context context) {
        if (instance == null) {
            synchronized (AuthenticatedHttpClientProvider.class) {
                if (instance == null) {
                    instance = new AuthenticatedHttpClientProvider(credentialsProvider,
                                                                   cookieManagerProvider,
                                                                   configuration,
                                                                   customization,
                                                                   context);
                }
            }
        }
        return instance;
    }

    private AuthenticatedHttpClientProvider(CredentialsProvider credentialsProvider,
                                            CookieManagerProvider cookieManagerProvider,
                                            Configuration configuration,
                                            Customization customization,
                                            Context context) {
        super(configuration, cookieManagerProvider);
        this.customization = customization;
        this.credentialsProvider = credentialsProvider;
        this.context = context;
    }

    /**
     * Interceptors run in the order added, so the authentication interceptor runs first. Every
     * request it sends through chain.proceed, including a re-login and its retry, then passes
     * through the device interceptor.
     */
    @Override
    protected OkHttpClient createHttpClient() {
        OkHttpClient.Builder newBuilder = getOkHttpClientBuilder();

        Interceptor interceptor = getInterceptor();
        if (interceptor != null) {
            newBuilder = newBuilder.addInterceptor(interceptor);
        }

        DeviceInterceptor deviceInterceptor = getDeviceInterceptor();
        if (deviceInterceptor != null) {
            newBuilder.addInterceptor(deviceInterceptor);
        }

        return newBuilder.build();
    }

    /*
    Create the interceptor based on the credentials provided
     */
    private Interceptor getInterceptor() {
        // Basic credentials, or no recognized credential type, give the basic interceptor. OAuth2
        // with the SSO login screen gets a token manager around an authenticator supplied by
        // SSOManager, and other OAuth2 login screens get OAuth2AuthenticatorInterceptor. Firebase
        // credentials get a token manager around a Firebase SDK wrapper built from the
        // customization.
        Interceptor interceptor = new BasicAuthenticatorInterceptor();

        if (credentialsProvider.isBasicCredentials()) {
            interceptor = new BasicAuthenticatorInterceptor();
        } else if (credentialsProvider.isOAuth2Credentials()) {
            if (customization.getOauthLoginScreenType() == Customization.OAuthLoginScreenType.SSO) {
                OAuth2Authenticator oAuth2Authenticator = createOAuth2AuthenticatorForSSO();
                interceptor = new ClientBasedTokenInterceptor(new OAuth2TokenManager(credentialsProvider, oAuth2Authenticator));
            } else {
                interceptor = new OAuth2AuthenticatorInterceptor();
            }
        } else if (credentialsProvider.isFirebaseCredentials()) {
            interceptor = new ClientBasedTokenInterceptor(new FirebaseTokenManager(credentialsProvider, getFirebaseSDKWrapper()));
        }

        return interceptor;
    }

    private OAuth2Authenticator createOAuth2AuthenticatorForSSO() {
        try {
            // The authenticator class comes from SSOManager and is instantiated reflectively. Any
            // failure, such as a class that cannot be instantiated, is logged and rethrown
            // unchecked, so it surfaces from the first getHttpClient call, which is the call that
            // builds the client.
            OAuth2Authenticator authenticator = SSOManager.getNewInstance().getOAuth2AuthenticatorClass().newInstance();
            authenticator.setContext(context);
            return authenticator;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error creating an instance of OAuth2Authenticator");
            throw new RuntimeException("Cannot create the OAuth2Authentication instance");
        }
    }

    private FirebaseSDKWrapperI getFirebaseSDKWrapper() {
        return FirebaseSDKWrapperFactory.create(customization);
    }
}
