package com.gallavio.android.activities;

import static com.gallavio.android.TestServer.awaitNextActivity;
import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.jazz.androidsync.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A user signs in from the welcome screen against the replacement server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void wrongPasswordIsRefusedThenRightOneLeadsHome() throws Exception {
        Activity welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.welcomescreen_btnlogin).performClick();
        Intent toLogin = awaitNextActivity(welcome);
        assertEquals(AndroidLoginScreen.class.getName(), toLogin.getComponent().getClassName());

        assertEquals(null, TestServer.signIn("wrong"));
        assertEquals("Not authorized: check the user name and password.", ShadowToast.getTextOfLatestToast());

        Intent toTerms = TestServer.signIn(TestServer.PASSWORD);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), toTerms.getComponent().getClassName());

        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        terms.findViewById(R.id.terms_btnaccept).performClick();
        Intent toEmail = awaitNextActivity(terms);
        assertEquals(AndroidEmailRequestScreen.class.getName(), toEmail.getComponent().getClassName());

        Activity email = Robolectric.buildActivity(AndroidEmailRequestScreen.class, toEmail).setup().get();
        ((EditText) email.findViewById(R.id.emailrequestscreen_lblemail)).setText("ann@example.com");
        email.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        Intent toHome = awaitNextActivity(email);
        assertEquals(AndroidMainScreen.class.getName(), toHome.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(AndroidMainScreen.class, toHome).setup().get();
        List<String> tabs = new ArrayList<>();
        for (View tab : views(home.findViewById(R.id.bb_bottom_bar_outer_container), TextView.class)) {
            tabs.add(((TextView) tab).getText().toString());
        }
        assertEquals(Arrays.asList("Gallery", "Highlights", "Family", "Music", "Files"), tabs);
    }
}
