/*
 * Drives the sign-up path through Robolectric activities against a TestServer that is started
 * before and stopped after each test. The screens go welcome, terms, sign-up form, then terms
 * again. Each screen is built from the Intent its predecessor started, as returned by
 * awaitNextActivity, so the steps only work in this order. The form is first sent with
 * TestServer.USER, which the server refuses with a toast, and then with a new name. A direct HTTP
 * login proves the server stored that account, and the Controller's credentials prove the app
 * signed in as it.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestServer.awaitNextActivity;
import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new user signs up from the welcome screen on the replacement server (a taken name is refused) and the startup flow goes on. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Created in startServer and stopped in stopServer, so every test gets its own server.
     */
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById.
        Activity welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.welcomescreen_btnsignup).performClick();
        // Asserting the component class of the started Intent pins which screen the button leads
        // to.
        Intent toTerms = awaitNextActivity(welcome);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), toTerms.getComponent().getClassName());

        // Building from the captured Intent gives the terms screen the same extras the app sent
        // it.
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        terms.findViewById(R.id.terms_btnaccept).performClick();
        Intent toSignup = awaitNextActivity(terms);
        assertEquals(AndroidSignupScreen.class.getName(), toSignup.getComponent().getClassName());

        Activity signup = Robolectric.buildActivity(AndroidSignupScreen.class, toSignup).setup().get();
        // TestServer.USER already has an account, so this send must fail; the toast text is waited
        // for through TestDevice.await because the server's reply arrives asynchronously.
        fillAndSend(signup, TestServer.USER);
        assertEquals("This user name is already taken. Choose another one.",
                TestDevice.await(ShadowToast::getTextOfLatestToast));
        // The same form is still open after the refusal, so it is refilled with a new name, and
        // only this send starts another screen.
        fillAndSend(signup, "bob@example.com");
        Intent next = awaitNextActivity(signup);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());

        // A Basic-auth login with the new name and the "pass1" that fillAndSend typed must return
        // 200, which shows the server kept the account.
        HttpURLConnection login = (HttpURLConnection) new URL(server.url("/sapi/login?action=login")).openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("bob@example.com:pass1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, login.getResponseCode());
        assertEquals("bob@example.com", Controller.getInstance().getConfiguration().getCredentialsProvider()
                .getBasicCredentials().getUsername());
    }

    /**
     * Fills the form by position: the first three EditTexts found under the decor view get the
     * name, the password and "12345", so the order views returns must match the layout. It then
     * clicks each plain Button.
     */
    private static void fillAndSend(Activity signup, String user) {
        List<View> fields = views(signup.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText("pass1");
        ((EditText) fields.get(2)).setText("12345");
        for (View button : views(signup.getWindow().getDecorView(), Button.class)) {
            // CompoundButton extends Button, so without this check any check box or switch on the
            // form would be toggled by the click.
            if (!(button instanceof CompoundButton)) {
                button.performClick();
            }
        }
    }
}
