package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.stubserver.StubServer;
import com.jazz.androidsync.R;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A user signs in from the welcome screen against the replacement server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, Files.createTempDirectory("server").toFile());
        server.start();
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl("/sapi/mobile?action=signup")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"data\":{\"user\":{\"username\":\"ann\",\"password\":\"secret\"}}}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // The app's server setting points at this machine's server
        AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration().setSyncUrl(serverUrl("/sync"));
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

        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        List<View> fields = views(login.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("ann");
        ((EditText) fields.get(1)).setText("wrong");
        loginButton(login).performClick();
        assertEquals(null, awaitNextActivity(login));
        assertEquals("Not authorized: check the user name and password.", ShadowToast.getTextOfLatestToast());

        ((EditText) fields.get(1)).setText("secret");
        loginButton(login).performClick();
        Intent toTerms = awaitNextActivity(login);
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

    private static View loginButton(Activity login) {
        for (View button : views(login.getWindow().getDecorView(), Button.class)) {
            if (!(button instanceof CompoundButton)) {
                return button;
            }
        }
        return null;
    }

    private String serverUrl(String path) {
        return "http://localhost:" + server.port() + path;
    }

    private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
