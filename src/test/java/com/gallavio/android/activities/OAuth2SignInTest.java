package com.gallavio.android.activities;

import static com.gallavio.android.TestServer.awaitNextActivity;
import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.CustomApplication;
import com.gallavio.client.configuration.Configuration;
import com.jazz.androidsync.R;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where the auth type setting says OAuth2, a user signs in on the server's authorization page in the OAuth2 web view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OAuth2SignInTest.OAuth2Application.class)
public class OAuth2SignInTest {

    /** The app on a device whose stored auth type setting says OAuth2 (read as the app starts). */
    public static class OAuth2Application extends CustomApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("configuration", MODE_PRIVATE).edit()
                    .putString("VERSION", Configuration.CONF_VERSION).putString("AUTH_TYPE", "1").commit();
            super.onCreate();
        }
    }

    private TestServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInOnTheServersPageInTheWebViewLeadsOn() throws Exception {
        // the OAuth2 addresses of the app's resources are fixed: the server listens there
        server = TestServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.oauth2_access_token_uri)).getPort());
        Activity screen = Robolectric.buildActivity(AndroidOAuth2WebViewScreen.class).setup().get();
        WebView web = (WebView) views(screen.getWindow().getDecorView(), WebView.class).get(0);
        String authorize = TestDevice.await(() -> shadowOf(web).getLastLoadedUrl());

        // Robolectric's web view loads nothing: the test is its browser, the user signs in on the form
        HttpURLConnection form = (HttpURLConnection) new URL(authorize.substring(0, authorize.indexOf('?'))).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write((authorize.substring(authorize.indexOf('?') + 1) + "&username=ann&password=secret").getBytes());
        String redirect = form.getHeaderField("Location");
        web.loadUrl(redirect);
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), awaitNextActivity(screen).getComponent().getClassName());
    }
}
