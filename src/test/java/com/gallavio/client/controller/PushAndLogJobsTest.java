/*
 * Checks push handling, push token registration and log sending, each after starting a TestServer
 * and signing in. Pushes are built as intents and delivered by running GCMMessageListenerService
 * the way a Firebase messaging event would start it. The outcome is checked through the stored
 * profile or the shadowed NotificationManager. Token registration is checked right after a
 * post-sync request. Log sending runs SendLogHandler with an observer and expects the OK status,
 * once with the signed-in credentials and once after OAuth2 tokens from the server's password
 * grant are stored. The local await gives asynchronous work about fifty rounds of main-looper time
 * and sleep before failing.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.TestServer;
import com.gallavio.sync.OAuth2Credentials;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages, push token registration and send log against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLogJobsTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A "profile" push fetches the changed profile; a push for another user is dropped; a notification push is shown. */
    @Test
    public void pushMessagesAreHandled() throws Exception {
        // The name is changed on the server behind the app's back, so only a profile push can
        // bring it in.
        updateFirstNameOnServer("Annie");
        deliver(new Intent().putExtra("type", "profile").putExtra("userId", "bob"));
        // There is nothing to poll for when the push should have no effect, so a fixed wait is
        // used.
        Thread.sleep(500);
        // The name may still be unset, but it must not be the new one after a push addressed to
        // bob.
        assertTrue(profile().getFirstname() == null || !profile().getFirstname().equals("Annie"));

        deliver(new Intent().putExtra("type", "profile").putExtra("userId", TestServer.USER));
        // A push for the signed-in user makes the app fetch the changed profile.
        await(() -> "Annie".equals(profile().getFirstname()));

        deliver(new Intent().putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE, "News")
                .putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY, "Your album is ready"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 0.
        await(() -> shadowOf(nm).getNotification(0) != null);
        assertEquals("Your album is ready", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }

    /** A refresh that finds no token stored sends it to the server and keeps it once accepted. */
    @Test
    public void pushTokenIsRegisteredAfterRefresh() {
        // Clearing the stored token makes the following refresh find none.
        Controller.getInstance().getConfiguration().setGoogleCloudMessagingToken(null);
        Controller.getInstance().getRefreshTrigger().onPostSyncRequest();
        // Checked straight after the call, with no polling.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                Controller.getInstance().getConfiguration().getGoogleCloudMessagingToken());
    }

    /** The log is posted to the server's client-log address with the user's credentials. */
    @Test
    public void logIsSentToServer() throws Exception {
        assertEquals(SendLogHandler.SEND_LOG_STATUS_OK, sendLog());
    }

    /** A user signed in with OAuth2 sends the log with their tokens. */
    @Test
    public void logIsSentWithOAuth2Credentials() throws Exception {
        // Password grant as a form body; the token response is parsed for the access and refresh
        // tokens.
        JSONObject tokens = new JSONObject(new String(server.call("POST", "/oauth2/token", ("grant_type=password&username="
                + TestServer.USER + "&password=" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        Controller.getInstance().getConfiguration().getCredentialsProvider().updatOAuth2Credentials(new OAuth2Credentials(
                tokens.getString("access_token"), tokens.getString("refresh_token"), null, 0, "3600", 0));
        assertEquals(SendLogHandler.SEND_LOG_STATUS_OK, sendLog());
    }

    /** Sends the log as the settings screen does; the status it ends with. */
    private static int sendLog() throws InterruptedException {
        // 1 marks "not completed yet" for the await below, so the loop ends once any other status
        // is reported.
        AtomicInteger status = new AtomicInteger(1);
        new SendLogHandler(Controller.getInstance()).sendLog(new SendLogHandler.SendLogObserver() {
            @Override
            public void sendLogStarted() {
            }

            @Override
            public void sendLogCompleted(int s) {
                status.set(s);
            }
        });
        await(() -> status.get() != 1);
        return status.get();
    }

    private static ProfileModel profile() {
        return Controller.getInstance().getConfiguration().getProfileModel();
    }

    private static void deliver(Intent intent) {
        // The messaging-event action is what the service is started with when Firebase delivers a
        // message.
        intent.setAction("com.google.firebase.MESSAGING_EVENT");
        // create() followed by startCommand hands the intent to the service as the system would.
        Robolectric.buildService(GCMMessageListenerService.class, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 rounds, each advancing the main looper by 100 ms and sleeping 100 ms, so about
        // 5 seconds of real time at most.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The condition is read once more so the failure message only appears when it still does
        // not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The user changes the first name from another client. */
    private void updateFirstNameOnServer(String name) throws Exception {
        // Logs in with HTTP Basic to get a session cookie; closing the empty output stream sends a
        // POST with no body.
        HttpURLConnection login = (HttpURLConnection) new URL(server.url("/sapi/login?action=login")).openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.USER + ":" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        login.setDoOutput(true);
        login.getOutputStream().close();
        assertEquals(200, login.getResponseCode());
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("/sapi/profile/generic?action=update")).openConnection();
        c.setRequestMethod("POST");
        // Only the name=value part before the first ';' of Set-Cookie is sent back.
        c.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Writes only generic.firstname in the profile update body.
            out.write(("{\"data\":{\"user\":{\"generic\":{\"firstname\":\"" + name + "\"}}}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
