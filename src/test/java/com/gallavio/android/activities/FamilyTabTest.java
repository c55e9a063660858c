package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.MainScreen;
import com.jazz.androidsync.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Family tab of the home screen: without a family it offers to create one; with one, its members tab offers to invite. */
@RunWith(RobolectricTestRunner.class)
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
    public void familyTabOffersToCreateAFamilyThenToInviteMembers() throws Exception {
        Activity home = Robolectric.buildActivity(AndroidMainScreen.class, new Intent()
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.FAMILY_WIDGET)).setup().get();
        View create = await(() -> home.findViewById(R.id.frafamilycreate_button));
        assertTrue(create.isShown());

        Activity invite = Robolectric.buildActivity(AndroidFamilyInviteScreen.class).setup().get();
        ((MultiAutoCompleteTextView) TestServer.views(invite.getWindow().getDecorView(), MultiAutoCompleteTextView.class).get(0))
                .setText("bob@example.com");
        TestServer.views(invite.getWindow().getDecorView(), Button.class).get(0).performClick();
        await(() -> FamilyHelper.getInstance().familyExists() ? true : null);
        Activity family = Robolectric.buildActivity(AndroidMainScreen.class, new Intent()
                .putExtra(MainScreen.EXTRA_WIDGET_ID, MainScreenController.WidgetId.FAMILY_WIDGET)).setup().get();
        for (View pager : TestServer.views(family.getWindow().getDecorView(), ViewPager.class)) {
            ((ViewPager) pager).setCurrentItem(((ViewPager) pager).getAdapter().getCount() - 1);
        }
        await(() -> {
            for (View text : TestServer.views(family.getWindow().getDecorView(), TextView.class)) {
                if ("Invite a member".contentEquals(((TextView) text).getText())) {
                    return true;
                }
            }
            return null;
        });
    }
}
