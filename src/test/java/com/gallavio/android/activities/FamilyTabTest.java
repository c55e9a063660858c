package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.MainScreen;
import com.jazz.androidsync.R;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Family tab of the home screen: without a family it offers to create one; with one, its members tab offers to invite and shows a member who joined after a refresh, photos picked from its menu are posted to the hub, another member's hub post shows in the open tab after a refresh, the hub item is copied to my account from the viewer, and a deleted family leaves the tab offering to create one; a member who left sees the earlier posts of the family she joins by a new invitation link after the refresh; the next user on the phone, in no family, is offered to create one, not the previous user's hub; a tab turned away with the phone is no longer told of the hub's changes. */
@RunWith(RobolectricTestRunner.class)
// the app's singletons (FamilyHelper) outlive a test: the test that starts with no family runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FamilyTabTest {

    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        TestDevice.onWifi(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void familyTabOffersToCreateAFamilyThenToInviteMembersAndTakesPickedPhotosToTheHub() throws Exception {
        String a = MediaMetadataUtils.getItemGuid(TestDevice.refreshedServerPhoto(server, "a.jpg", new byte[]{1}));
        String b = MediaMetadataUtils.getItemGuid(TestDevice.refreshedServerPhoto(server, "b.jpg", new byte[]{2}));
        Activity home = familyTab();
        View create = await(() -> home.findViewById(R.id.frafamilycreate_button));
        assertTrue(create.isShown());

        Activity invite = Robolectric.buildActivity(AndroidFamilyInviteScreen.class).setup().get();
        ((MultiAutoCompleteTextView) TestServer.views(invite.getWindow().getDecorView(), MultiAutoCompleteTextView.class).get(0))
                .setText("bob@example.com");
        TestServer.views(invite.getWindow().getDecorView(), Button.class).get(0).performClick();
        await(() -> FamilyHelper.getInstance().familyExists() ? true : null);
        Activity family = familyTab();
        await(() -> membersTab(family, "Invite a member"));
        bobJoins();
        // bob's joining reaches ann's open members tab, as the family push's refresh brings it
        refreshFamily();
        await(() -> membersTab(family, "Bob"));

        while (shadowOf(family).getNextStartedActivity() != null) {
            // the screens the sign-in went on to
        }
        shadowOf(family).clickMenuItem(R.id.menuid_pick_source_gallery);
        Intent picking = await(() -> shadowOf(family).getNextStartedActivity());
        Activity picker = Robolectric.buildActivity(AndroidPickItemsFromSource.class, picking).setup().get();
        ListView photos = (ListView) TestServer.views(picker.getWindow().getDecorView(), ListView.class).get(0);
        await(() -> photos.getCount() == 2 ? true : null);
        photos.setItemChecked(0, true);
        photos.setItemChecked(1, true);
        shadowOf(picker).clickMenuItem(1);
        shadowOf(family).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await(() -> {
            String hub = new String(server.call("GET", "/sapi/family?action=get-items", null), StandardCharsets.UTF_8);
            return hub.contains("\"" + a + "\"") && hub.contains("\"" + b + "\"") ? true : null;
        });
    }

    @Test
    public void hubItemOfAnotherMemberIsCopiedToMyAccountFromTheViewerAndTheDeletedFamilyIsGone() throws Exception {
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=create", "{}");
        refreshFamily();
        Activity family = familyTab();
        while (shadowOf(family).getNextStartedActivity() != null) {
            // the screens the sign-in went on to
        }
        bobJoins();
        String b = server.call("bob", "pw", "POST", "/sapi/upload/picture?action=save&name=b.jpg", "b")
                .getJSONObject("data").getString("id");
        server.call("bob", "pw", "POST", "/sapi/family?action=post&id=" + b, null);
        // bob's post reaches ann's open Family tab, as the family push's refresh brings it
        refreshFamily();
        View thumb = await(() -> {
            List<View> thumbs = TestServer.views(family.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return thumbs.isEmpty() ? null : thumbs.get(0);
        });
        thumb.performClick();
        AndroidOpenItemScreen viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, awaitNextActivity(family))
                .setup().get();
        idle(300);
        Menu bottom = ((ActionMenuView) viewer.findViewById(R.id.bottomtoolbar)).getMenu();
        assertTrue(bottom.findItem(R.id.menuid_singleitem_importToMyAccount).isVisible());
        bottom.performIdentifierAction(R.id.menuid_singleitem_importToMyAccount, 0);
        await(() -> new String(server.call("GET", "/sapi/media/picture?action=count", null), StandardCharsets.UTF_8)
                .contains("\"count\":1") ? true : null);

        await(() -> membersTab(family, "Invite a member")); // the members tab holds the family's menu
        shadowOf(family).clickMenuItem(R.id.menu_delete_family);
        AlbumScreensTest.answerDialog(null);
        await(() -> family.findViewById(R.id.frafamilycreate_button).isShown() ? true : null);
        Activity reopened = familyTab();
        View create = await(() -> reopened.findViewById(R.id.frafamilycreate_button));
        assertTrue(create.isShown());
    }

    @Test
    public void memberWhoLeftAndJoinsByANewInvitationLinkSeesTheFamilysEarlierPostAfterTheRefresh() throws Exception {
        server.signUp("bob", "pw");
        server.call("bob", "pw", "POST", "/sapi/profile/generic?action=update", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Bob\"}}}}");
        server.call("bob", "pw", "POST", "/sapi/family?action=create", "{}");
        String early = server.call("bob", "pw", "POST", "/sapi/upload/picture?action=save&name=early.jpg", "e")
                .getJSONObject("data").getString("id");
        server.call("bob", "pw", "POST", "/sapi/family?action=post&id=" + early, null);
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=join&token="
                + Uri.parse(bobsInvitation()).getQueryParameter("token"), null);
        refreshFamily();
        Activity family = familyTab();
        await(() -> TestServer.views(family.getWindow().getDecorView(), MediaBaseThumbnailView.class).isEmpty() ? null : true);
        while (shadowOf(family).getNextStartedActivity() != null) {
            // the screens the sign-in went on to
        }
        await(() -> membersTab(family, "Bob")); // the members tab holds the family's menu
        shadowOf(family).clickMenuItem(R.id.menu_exit_family);
        AlbumScreensTest.answerDialog(null); // "Leave the family?" OK
        await(() -> family.findViewById(R.id.frafamilycreate_button).isShown() ? true : null);

        Controller.getInstance().getConfiguration().setProfileJson("{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Ann\"}}}}");
        Robolectric.buildActivity(AndroidSplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(bobsInvitation()))).setup();
        await(() -> FamilyHelper.getInstance().getPendingFamilyInviteToken());
        Activity joined = familyTab();
        AlbumScreensTest.answerDialog(null); // "Join the family?" Yes
        await(() -> FamilyHelper.getInstance().familyExists() ? true : null);
        refreshFamily();
        await(() -> TestServer.views(joined.getWindow().getDecorView(), MediaBaseThumbnailView.class).isEmpty() ? null : true);
    }

    @Test
    public void nextUserInNoFamilyIsOfferedToCreateOneNotThePreviousUsersHub() throws Exception {
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=create", "{}");
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=post&id="
                + server.upload("ann-sea.jpg", new byte[]{1}), null);
        refreshFamily();
        Activity family = familyTab();
        await(() -> TestServer.views(family.getWindow().getDecorView(), MediaBaseThumbnailView.class).isEmpty() ? null : true);

        SignInTest.logOut();
        server.signUp("bob", "pw");
        SignInTest.signInThroughTermsAndEmail("bob", "pw");
        Activity bobs = familyTab();
        await(() -> bobs.findViewById(R.id.frafamilycreate_button).isShown() ? true : null);
    }

    /** The phone turns on the Family tab offering to create a family, then the new hub gets a post: the tab turned away is not told (the app's log shows no failure of it). */
    @Test
    public void turningThePhoneLeavesNoFamilyTabBehindToBeTold() throws Exception {
        ActivityController<AndroidMainScreen> c = Robolectric.buildActivity(AndroidMainScreen.class, new Intent()
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.FAMILY_WIDGET)).setup();
        await(() -> c.get().findViewById(R.id.frafamilycreate_button));
        c.recreate();
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=create", "{}");
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=post&id="
                + server.upload("ann-sea.jpg", new byte[]{1}), null);
        refreshFamily();
        await(() -> TestServer.views(c.get().getWindow().getDecorView(), MediaBaseThumbnailView.class).isEmpty() ? null : true);
        Activity debug = Robolectric.buildActivity(AndroidDebugToolScreen.class).setup().get();
        assertFalse(TestServer.views(debug.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> ((TextView) v).getText().toString().contains("FamilySourcePagerView.metadataChanged")));
    }

    /** bob, first name Bob, joins ann's family through the invitation she sent him. */
    private void bobJoins() throws Exception {
        String token = server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/family?action=invite",
                "{\"data\":{\"email\":\"bob@example.com\"}}").getJSONObject("data").getString("token");
        server.signUp("bob", "pw");
        server.call("bob", "pw", "POST", "/sapi/profile/generic?action=update", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Bob\"}}}}");
        server.call("bob", "pw", "POST", "/sapi/family?action=join&token=" + token, null);
    }

    /** The link of a new invitation to bob's family. */
    private String bobsInvitation() throws Exception {
        return server.call("bob", "pw", "POST", "/sapi/family?action=invite", "{\"data\":{\"email\":\"ann@example.com\"}}")
                .getJSONObject("data").getString("url");
    }

    /** The home screen opened on its Family tab (the widget id that notifications and links hand it). */
    private static Activity familyTab() {
        return Robolectric.buildActivity(AndroidMainScreen.class, new Intent()
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.FAMILY_WIDGET)).setup().get();
    }

    private static void refreshFamily() {
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(
                Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin()));
    }

    /** Opens the Family tab's last (members) tab: true once it shows the text, else null. */
    private static Boolean membersTab(Activity family, String text) {
        for (View pager : TestServer.views(family.getWindow().getDecorView(), ViewPager.class)) {
            ((ViewPager) pager).setCurrentItem(((ViewPager) pager).getAdapter().getCount() - 1);
        }
        for (View view : TestServer.views(family.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(((TextView) view).getText())) {
                return true;
            }
        }
        return null;
    }
}
