/*
 * Builds the app's collaborators on demand through static factory methods, so screens and view
 * models ask this class for clients, repositories and domain objects instead of constructing them.
 * Most shared inputs come from the Controller singleton: configuration, customization,
 * localization, the display manager and the store. Server-facing objects follow one chain: an HTTP
 * client provider (authenticated or not) is wrapped in a REST provider bound to a server address,
 * which is given to a typed client, then to a repository or domain object. This class keeps no
 * instances, so apart from anything the providers' getInstance methods reuse, each call builds a
 * new object graph.
 */
package com.gallavio.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.IUserDisabledHandler;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.startupflow.StartupFlowIntentSupplier;
import com.gallavio.dal.BlogRepository;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.dal.IBlogRepository;
import com.gallavio.dal.subscription.CachedUserSubscriptionRepository;
import com.gallavio.dal.subscription.IUserSubscriptionRepository;
import com.gallavio.dal.subscription.RemoteSubscriptionRepository;
import com.gallavio.dal.subscription.SubscriptionCacheManager;
import com.gallavio.domain.blog.BlogDomain;
import com.gallavio.domain.mobileconnect.MobileConnectLoginUrlProvider;
import com.gallavio.domain.purchaseuponsignup.FirstActivablePlanExtractor;
import com.gallavio.domain.purchaseuponsignup.PlanToDescriptionWithPriceAndPeriod;
import com.gallavio.domain.purchaseuponsignup.PurchaseUponSignupChecker;
import com.gallavio.domain.service.GalleryItemUtil;
import com.gallavio.domain.service.IImageUrlProvider;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.functional.Function;
import com.gallavio.functional.Supplier;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.sapi.AuthenticatedRestProvider;
import com.gallavio.sapi.IAuthenticatedHttpClientProvider;
import com.gallavio.sapi.INotAuthenticatedHttpClientProvider;
import com.gallavio.sapi.NotAuthenticatedRestProvider;
import com.gallavio.sapi.client.BlogClient;
import com.gallavio.sapi.client.ISubscriptionClient;
import com.gallavio.sapi.client.MobileConnectClient;
import com.gallavio.sapi.client.SubscriptionClient;
import com.gallavio.sapi.client.captcha.CaptchaUrlClientFactory;
import com.gallavio.sapi.client.media.IMediaClient;
import com.gallavio.sapi.client.media.MediaClient;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.sapisync.sapi.AuthenticatedHttpClientProvider;
import com.gallavio.sapisync.sapi.CookieManagerProvider;
import com.gallavio.sapisync.sapi.HttpClientProvider;
import com.gallavio.sapisync.sapi.NotAuthenticatedHttpClientProvider;
import com.gallavio.ui.blog.BlogActionProcessorHolder;
import com.gallavio.ui.common.INavigationManager;
import com.gallavio.ui.common.NavigationManager;

import io.reactivex.Completable;
import io.reactivex.Single;

import okhttp3.OkHttpClient;

/**
 * A simple composition root.
 *
 * All the dependency creation should be centralized here and one should use the class in order to
 * create the requested object.
 */
public class CompositionRoot {

    private static final String TAG_LOG = "CompositionRoot";

    /**
     * Chains an authenticated HTTP client provider, a REST provider on the configured base server
     * address and a BlogClient into a new BlogRepository. The cast relies on the provider returned
     * by getAuthenticatedHttpClientProvider also implementing IAuthenticatedHttpClientProvider; if
     * it did not, a ClassCastException would be thrown here.
     */
    public static IBlogRepository getBlogRepository() {
        final Configuration configuration = getConfiguration();
        final IAuthenticatedHttpClientProvider authenticatedHttpClientProvider =
                (IAuthenticatedHttpClientProvider) getAuthenticatedHttpClientProvider(
                        configuration.getAppContext()
                );

        BlogClient client = new BlogClient(
                new AuthenticatedRestProvider(configuration.getBaseServerAddress(),
                        authenticatedHttpClientProvider));

        return new BlogRepository(
                client
        );
    }

    @NonNull
    public static CaptchaManager getCaptchaManager() {
        // Uses the configured base server address; the overload below accepts any address, so
        // captcha requests can go to a server other than the configured one.
        return getCaptchaManager(getConfiguration().getBaseServerAddress());
    }

    @NonNull
    public static CaptchaManager getCaptchaManager(String serverAddress) {
        // Configuration still comes from the Controller even when serverAddress differs from its
        // base address; only the REST provider is bound to serverAddress.
        final Configuration configuration = getConfiguration();
        final INotAuthenticatedHttpClientProvider authenticatedHttpClientProvider =
                (INotAuthenticatedHttpClientProvider) getNotAuthenticatedHttpClientProvider();
        final NotAuthenticatedRestProvider notAuthenticatedRestProvider =
                new NotAuthenticatedRestProvider(serverAddress,
                        authenticatedHttpClientProvider);
        final CaptchaUrlClientFactory captchaUrlClientFactory =
                new CaptchaUrlClientFactory(notAuthenticatedRestProvider);

        final CaptchaManager manager = new CaptchaManager(
                configuration,
                captchaUrlClientFactory);
        return manager;
    }

    @NonNull
    public static BlogDomain getBlogDomain() {
        // Each call builds a new repository and client chain beneath the domain object, so two
        // BlogDomain instances from this method never share a repository.
        return new BlogDomain(
                getBlogRepository()
        );
    }

    @NonNull
    public static BlogActionProcessorHolder getBlogActionProcessorHolder() {
        // Wraps a fresh BlogDomain, so the holder's processors work on their own blog repository
        // chain.
        return new BlogActionProcessorHolder(
                getBlogDomain()
        );
    }

    @NonNull
    public static IImageUrlProvider getImageUrlProvider() {
        return new ImageUrlProvider(
                getConfiguration()
        );
    }

    @NonNull
    public static ImageLoader getImageLoader(@NonNull final Context context) {
        // The given context goes to PicassoImageLoader, while the HTTP client provider is built
        // from the configuration's application context, so image requests use the same kind of
        // authenticated provider as the REST clients here.
        return PicassoImageLoader.create(
                context,
                getAuthenticatedHttpClientProvider(
                        getConfiguration().getAppContext()
                )
        );
    }

    @NonNull
    private static HttpClientProvider getAuthenticatedHttpClientProvider(final Context context) {
        Configuration config = getConfiguration();
        Customization customization = Controller.getInstance().getCustomization();
        CookieManagerProvider androidCookieManagerProvider = new CookieManagerProvider();
        return AuthenticatedHttpClientProvider.getInstance(
                config.getCredentialsProvider(),
                androidCookieManagerProvider, config, customization, context);
    }

    @NonNull
    private static HttpClientProvider getNotAuthenticatedHttpClientProvider() {
        // Reads configuration directly from the Controller, the same source getConfiguration uses.
        Configuration config = Controller.getInstance().getConfiguration();

        CookieManagerProvider cookieManagerProvider = new CookieManagerProvider();
        HttpClientProvider httpClientProvider = NotAuthenticatedHttpClientProvider.getInstance(
                cookieManagerProvider, config);
        return httpClientProvider;
    }

    @NonNull
    public static MobileConnectClient getMobileConnectClient() {

        // MobileConnectClient is given the not-authenticated provider's OkHttpClient and the base
        // address directly, unlike the REST-provider-based clients in this class.
        HttpClientProvider httpClientProvider = getNotAuthenticatedHttpClientProvider();
        final OkHttpClient httpClient = httpClientProvider.getHttpClient();
        String address = getConfiguration().getBaseServerAddress();
        return new MobileConnectClient(httpClient, address);

    }

    @NonNull
    public static ISubscriptionClient getSubscriptionClient() {
        // Same chain as getBlogRepository and getMediaClient: authenticated provider, REST
        // provider on the base address, then the typed client.
        final Configuration configuration = getConfiguration();
        final IAuthenticatedHttpClientProvider authenticatedHttpClientProvider =
                (IAuthenticatedHttpClientProvider) getAuthenticatedHttpClientProvider(
                        configuration.getAppContext()
                );

        return new SubscriptionClient(new AuthenticatedRestProvider(configuration.getBaseServerAddress(),
                authenticatedHttpClientProvider));
    }

    @NonNull
    public static Localization getLocalization() {
        return Controller.getInstance().getLocalization();
    }

    @NonNull
    public static DisplayManager getDisplayManager() {
        return Controller.getInstance().getDisplayManager();
    }


    public static DialogManager getDialogManager() {
       return  PlatformFactory.getDialogManager();
    }

    @NonNull
    public static MobileConnectLoginUrlProvider getMobileConnectUrlProvider() {
        // The URL is read once, when this method runs; the returned provider keeps returning that
        // captured string even if the customization changes later.
        final String url = Controller.getInstance().getCustomization().getMobileConnectLoginUrl();
        return () -> url;
    }

    @NonNull
    public static Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    @NonNull
    public static INavigationManager getNavigationManager() {
        return new NavigationManager();
    }

    @NonNull
    public static GalleryItemUtil getGalleryItemUtil() {
        return new GalleryItemUtil(Controller.getInstance().getRefreshablePluginManager());
    }

    @NonNull
    public static NetworkStatus getNetworkStatus() {
       return new AndroidNetworkStatus();
    }

    @NonNull
    public static AuthenticationController getAuthenticationController(@NonNull final Screen screen,
                                                                      @NonNull final LoginSuccessfulListener loginSuccessfulListener) {
        // Passes null as the user-disabled handler; the three-argument overload below lets callers
        // supply one.
        return PlatformFactory.createAuthenticationController(screen, Controller.getInstance(), loginSuccessfulListener, null);
    }

    @NonNull
    public static AuthenticationController getAuthenticationController(@NonNull final Screen screen,
                                                                      @NonNull final LoginSuccessfulListener loginSuccessfulListener,
                                                                      @Nullable final IUserDisabledHandler userDisabledHandler) {
        return PlatformFactory.createAuthenticationController(screen, Controller.getInstance(), loginSuccessfulListener, userDisabledHandler);
    }

    @NonNull
    public static FaceFeatureCompat getFaceFeatureCompat() {
        return new FaceFeatureCompat();
    }

    @NonNull
    public static Supplier<Single<Plan>> getSinglePlanSupplier() {
        // FirstActivablePlanExtractor gets its own SubscriptionHandler built over the current
        // configuration.
        return new FirstActivablePlanExtractor(
                getSubscriptionHandler()
        );
    }

    @NonNull
    private static SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(
                getConfiguration()
        );
    }

    @NonNull
    public static Supplier<Function<Plan, Completable>> getPlanPurchaser() {
        // Nothing is built until the function is applied: each plan purchase creates a new
        // SubscriptionHandler and returns the Completable from saveSubscription(plan).
        return () -> plan -> getSubscriptionHandler().saveSubscription(plan);
    }

    @NonNull
    public static StartupFlowIntentSupplier getStartupFlowIntentSupplier(final boolean fetchSubscriptions) {
        // The non-cached checker is built first and replaced when fetchSubscriptions is true; for
        // example, true yields the checker backed by CachedUserSubscriptionRepository, false the
        // one that queries RemoteSubscriptionRepository directly.
        Supplier<Single<Boolean>> purchaseUponSignupChecker = getNotCachedPurchaseUponSignupChecker();

        if (fetchSubscriptions) {
            purchaseUponSignupChecker = getCachedPurchaseUponSignupChecker();
        }

        return new StartupFlowIntentSupplier(
                getConfiguration(),
                getCustomization(),
                getDisplayManager(),
                purchaseUponSignupChecker);
    }

    @NonNull
    private static Customization getCustomization() {
        return Controller.getInstance().getCustomization();
    }

    @NonNull
    private static Supplier<Single<Boolean>> getCachedPurchaseUponSignupChecker() {
        // One cache manager is shared by the remote repository and the cached repository wrapping
        // it, so both work through the same instance over the Controller store.
        final SubscriptionCacheManager subscriptionCacheManager = getSubscriptionCacheManager();

        final RemoteSubscriptionRepository remoteSubscriptionRepository = new RemoteSubscriptionRepository(
                getSubscriptionClient(),
                subscriptionCacheManager
        );

        return getPurchaseUponSignupChecker(
                new CachedUserSubscriptionRepository(
                        remoteSubscriptionRepository,
                        subscriptionCacheManager
                )
        );
    }

    @NonNull
    private static Supplier<Single<Boolean>> getNotCachedPurchaseUponSignupChecker() {
        // The remote repository still gets a cache manager over the Controller store, but no
        // CachedUserSubscriptionRepository is put in front of it.
        return getPurchaseUponSignupChecker(
                new RemoteSubscriptionRepository(
                        getSubscriptionClient(),
                        getSubscriptionCacheManager()
                )
        );
    }

    @NonNull
    private static SubscriptionCacheManager getSubscriptionCacheManager() {
        return new SubscriptionCacheManager(Controller.getInstance().getStore());
    }

    @NonNull
    private static Supplier<Single<Boolean>> getPurchaseUponSignupChecker(@NonNull final IUserSubscriptionRepository remoteSubscriptionRepository) {
        // The repository may be the cached or the remote one; FeaturesHelper is built from server
        // capabilities derived from the same configuration.
        return new PurchaseUponSignupChecker(
                remoteSubscriptionRepository,
                getConfiguration(),
                new FeaturesHelper(ServerCaps.from(getConfiguration()))
        );
    }

    @NonNull
    public static Function<Plan, String> getPlanToDescriptionFunction() {
        return PlanToDescriptionWithPriceAndPeriod.with(getLocalization());
    }

    @NonNull
    public static IMediaClient getMediaClient() {
        final Configuration configuration = getConfiguration();
        final IAuthenticatedHttpClientProvider authenticatedHttpClientProvider =
                (IAuthenticatedHttpClientProvider) getAuthenticatedHttpClientProvider(
                        configuration.getAppContext()
                );

        // Same chain as the other authenticated clients, ending in a MediaClient.
        return new MediaClient(new AuthenticatedRestProvider(configuration.getBaseServerAddress(),
                authenticatedHttpClientProvider));
    }

}
