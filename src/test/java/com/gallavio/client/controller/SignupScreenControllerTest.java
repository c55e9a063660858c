/*
 * Tests SignupScreenController through a subclass that replaces account creation, login, message
 * display and progress dialogs with recorders. A FakeScreen supplies a fixed server URL and
 * username and reads the password from its owning controller. The latch is released by whichever
 * comes first, a login or a shown message, so each test waits for one outcome and then checks
 * which one it was. A null answer code from the replaced account creation must lead to exactly one
 * login with the new username stored, while an error code must only show its localized message.
 * Sync URL, credentials and the credentials-check flag are saved before each test and put back
 * after it.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.platform.PlatformFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Native signup: the account is created, then the normal login runs with the new credentials;
 * a server error is shown and no login starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupScreenControllerTest {

    private Controller controller;
    /**
     * Filled by the inner TestController, which reaches these fields because it is not static.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<String> logins = new ArrayList<>();
    /**
     * Count of 1: the first login or message releases the waiting test.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private String savedUrl;
    private BasicCredentials savedCredentials;
    private boolean savedCheckPending;

    @Before
    public void setUp() {
        controller = AppInitializer.i(RuntimeEnvironment.getApplication()).getController();
        // The configuration is kept for the process: what the signup changes is put back after.
        savedUrl = controller.getConfiguration().getSyncUrl();
        savedCredentials = controller.getConfiguration().getCredentialsProvider().getBasicCredentials();
        savedCheckPending = controller.getConfiguration().isCredentialsCheckPending();
    }

    @After
    public void tearDown() {
        controller.getConfiguration().setSyncUrl(savedUrl);
        controller.getConfiguration().setCredentialsCheckPending(savedCheckPending);
        controller.getConfiguration().getCredentialsProvider().updateBasicCredentials(savedCredentials);
    }

    /**
     * Starts the signup by reporting the SMS permission result, the same call the overridden
     * ensureSmsPermission makes.
     */
    private TestController signupWith(String serverAnswerCode) {
        TestController c = new TestController(serverAnswerCode);
        c.smsPermissionRequestResult();
        return c;
    }

    @Test
    public void createdAccountLogsInWithItsCredentials() throws Exception {
        // A null answer code is what the replaced account creation returns for a created account.
        TestController c = signupWith(null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Exactly one creation call and one login.
        assertEquals(1, c.created);
        assertEquals(1, logins.size());
        assertEquals("newuser@example.com", controller.getConfiguration().getCredentialsProvider()
                .getBasicCredentials().getUsername());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void serverErrorIsShownAndNoLoginStarts() throws Exception {
        signupWith("PRO-1102");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(logins.isEmpty());
        // The error is shown as the text localized for its code, and no login runs.
        assertEquals(controller.getLocalization().getLanguageWithErrorCode("PRO-1102"), messages.get(0));
    }

    @Test
    public void emptyFieldsCreateNoAccount() {
        TestController c = new TestController(null);
        // Set after construction; the screen reads it through its owner, so the signup sees an
        // empty password.
        c.password = "";
        c.signup();
        assertEquals(0, c.created);
        // The empty field stops the signup before createAccount, with the empty-params message.
        assertEquals(controller.getLocalization().getLanguage("login_failed_empty_params"), messages.get(0));
    }

    private class TestController extends SignupScreenController {
        final String answerCode;
        int created = 0;
        String password = "secret";

        TestController(String answerCode) {
            this(new FakeScreen(), answerCode);
        }

        private TestController(FakeScreen screen, String answerCode) {
            super(SignupScreenControllerTest.this.controller, screen, PlatformFactory.createNetworkStatus(), null);
            // Links the screen back to this controller so getPassword returns the test's current
            // password field.
            screen.owner = this;
            this.answerCode = answerCode;
        }

        @Override
        protected void ensureSmsPermission() {
            smsPermissionRequestResult();
        }

        @Override
        protected String createAccount(String url, String username, String pwd, String captchaText) {
            created++;
            return answerCode;
        }

        @Override
        protected AuthenticationController getAuthenticationController() {
            // An AuthenticationController whose login only records the call and releases the
            // latch.
            return new AuthenticationController(screen, controller, this) {
                @Override
                public void login() {
                    logins.add("login");
                    done.countDown();
                }
            };
        }

        @Override
        protected void showMessage(String message) {
            messages.add(message);
            done.countDown();
        }

        @Override
        protected void showProgressDialog(String message) {
        }

        @Override
        protected void hideProgressDialog() {
        }
    }

    /**
     * A SignupScreen with a fixed URL and username, an empty captcha text and no activity; all
     * setters ignore their values.
     */
    private static class FakeScreen implements SignupScreen {
        TestController owner;
        String url = "http://localhost:8080/sync";
        String username = "newuser@example.com";

        public void setCaptchaUrl(String captchaUrl) {
        }

        public String getCaptchaText() {
            return "";
        }

        public void setServerUrl(String serverUrl) {
        }

        public String getServerUrl() {
            return url;
        }

        public void setUsername(String username) {
        }

        public String getUsername() {
            return username;
        }

        public void setPassword(String password) {
        }

        public String getPassword() {
            return owner.password;
        }

        public void goToNextScreen() {
        }

        public Activity getUiScreen() {
            return null;
        }

        public Controller.ScreenID getScreenId() {
            return Controller.ScreenID.SIGNUP_SCREEN_ID;
        }
    }
}
