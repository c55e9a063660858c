/*
 * Runs three end-to-end scenarios under Robolectric against a TestServer that is started and
 * signed in as the default user before each test and stopped after it. The scenarios are: a family
 * is created, a second account joins and sees a posted item; a blog is set up with a post,
 * renamed, shared and emptied; and the blog list is paged. Each test mixes clicks on activities
 * built by Robolectric with direct calls to async tasks and the blog domain. It then polls with
 * await until the asynchronous work shows on the server or in local metadata. The gallery plugin
 * looked up in setup is used both for refreshes and by luid to turn a server guid into a local
 * key.
 */
package com.gallavio.client.controller;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.AndroidFamilyInviteScreen;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.domain.blog.BlogDomain;
import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.listpost.EditBlogNameActivity;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The family hub and the blog, through the screens' tasks and domain, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyAndBlogTest {

    private TestServer server;
    private Controller controller;
    private RefreshablePlugin gallery;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        controller = Controller.getInstance();
        // Kept for the whole test so refreshes and luid read the same plugin's metadata table.
        gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void familyIsCreatedAMemberJoinsByTheInvitationLinkAndSeesThePostedItem() throws Exception {
        // The returned guid is matched later against the gallery table, the server's JSON and the
        // family table.
        String a = server.upload("a.jpg", "a.jpg".getBytes(StandardCharsets.UTF_8));
        // The refresh brings the upload into the gallery table, which luid needs at the posting
        // step.
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));

        // A synchronized list, because await reads it while the bus handler adds to it.
        List<FamilyInvitesMessage> invites = new Vector<>();
        BusService.registerMessageHandler(FamilyInvitesMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                invites.add((FamilyInvitesMessage) message);
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        // setup() takes the invite screen through its full lifecycle, so its views exist before
        // they are looked up.
        Activity invite = Robolectric.buildActivity(AndroidFamilyInviteScreen.class).setup().get();
        ((MultiAutoCompleteTextView) TestServer.views(invite.getWindow().getDecorView(), MultiAutoCompleteTextView.class).get(0))
                .setText("bob@example.com");
        // Clicking the first button sends the invitation; the outcome arrives as a
        // FamilyInvitesMessage on the bus.
        TestServer.views(invite.getWindow().getDecorView(), Button.class).get(0).performClick();
        // await keeps polling while the supplier returns null and returns the first non-null
        // value.
        await(() -> invites.isEmpty() ? null : true);
        // A code of 0 is taken as success, after which a family must exist.
        assertEquals(0, invites.get(0).getCode());
        assertTrue(FamilyHelper.getInstance().familyExists());

        new AndroidFamilyAsyncTasks.GetInvitationLink((AndroidFamilyInviteScreen) invite).execute();
        Intent chooser = await(() -> {
            Intent next = shadowOf(invite).getNextStartedActivity();
            // Any started activity that is not a chooser is consumed and dropped, so the loop only
            // ends with the share chooser.
            return next == null || Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        // The link is the text of the wrapped share intent; the token is everything after
        // "token=", 6 characters long, so "...?token=xyz" gives "xyz".
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // A second account joins through the raw API, acting as another client.
        server.signUp("bob", "pw");
        server.call("bob", "pw", "POST", "/sapi/family?action=join&token=" + link.substring(link.indexOf("token=") + 6), null);

        new AndroidFamilyAsyncTasks.UpdateFamilyMembers(invite, null).execute();
        // Two members means the signed-in owner plus bob.
        await(() -> FamilyHelper.getInstance().getFamilyModel().getMembers().size() == 2 ? true : null);

        new FamilyHubActionHandler(controller).postItemsToFamilyHub(
                new Vector<>(Collections.singletonList(luid(a))), gallery, (AndroidFamilyInviteScreen) invite);
        // Bob's view of the family items is polled until the guid appears quoted in the JSON.
        await(() -> server.call("bob", "pw", "GET", "/sapi/family?action=get-items", null).toString().contains("\"" + a + "\"") ? true : null);
        RefreshablePlugin family = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.FAMILY_ID);
        // A refresh of the family plugin is needed before its table can hold the posted item.
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(family));
        assertNotNull(MediaMetadataUtils.findItemWithValue("guid", a, family.getMetadataTable()));
    }

    @Test
    public void blogIsSetUpWithAPostRenamedSharedAndThePostDeleted() throws Exception {
        // The guid is numeric, which lets it be used as a blog item id through Long.valueOf.
        String a = server.upload("a.jpg", "a.jpg".getBytes(StandardCharsets.UTF_8));
        BlogDomain blog = CompositionRoot.getBlogDomain();

        BlogPost post = new BlogPost();
        post.setDescription("Day one");
        post.setItems(new Long[]{Long.valueOf(a)});
        // blockingSingle waits for the save; the returned id is the key for reading back the
        // post's items.
        Long postId = blog.saveBlogPost(post).blockingSingle().getId();
        Blog name = new Blog();
        name.setName("Ann's days");
        blog.saveBlog(name).blockingSingle();

        List<BlogPost> posts = blog.getBlogPost().blockingSingle().getBlogPosts();
        assertEquals(1, posts.size());
        assertEquals("Day one", posts.get(0).getDescription());
        assertEquals(1, blog.getBlogPostItems(postId).blockingSingle().size());
        String blogUrl = blog.getBlogUrl().blockingSingle();
        // The blog address is fetched over plain HTTP, the way a browser would open it.
        String page = new String(TestServer.read((HttpURLConnection) new URL(blogUrl).openConnection()), StandardCharsets.UTF_8);
        assertTrue("the shared address opens in a browser: " + page, page.contains("Ann's days") && page.contains("Day one"));
        String stored = server.call(TestServer.USER, TestServer.PASSWORD, "GET", "/sapi/blog?action=get", null).toString();
        // The stored blog must carry the new name and be public.
        assertTrue(stored, stored.contains("\"name\":\"Ann's days\"") && stored.contains("\"public\":true"));
        Activity blogScreen = Robolectric.buildActivity(MainBlogActivity.class).setup().get();
        // The menu click is repeated on each poll until the started intent has a non-empty
        // CURRENT_URL, since the address may not be loaded yet when the screen first appears.
        Intent editName = await(() -> {
            shadowOf(blogScreen).clickMenuItem(R.id.menuid_edit_blogname);
            Intent next = shadowOf(blogScreen).getNextStartedActivity();
            return next != null && !next.getStringExtra("CURRENT_URL").isEmpty() ? next : null;
        });
        Activity address = Robolectric.buildActivity(EditBlogNameActivity.class, editName).setup().get();
        // the address the name screen shows as a name is typed is the server's once saved
        ((EditText) address.findViewById(R.id.newblogaddress)).setText("Sea Days");
        // The preview is read before saving; after the save the server's address, percent-decoded
        // by Uri.decode, must equal it.
        String shown = ((TextView) address.findViewById(R.id.showaddress)).getText().toString();
        shadowOf(address).clickMenuItem(R.id.menuid_save_address);
        // The screen finishing signals that the save has completed.
        await(() -> address.isFinishing() ? true : null);
        assertEquals(shown, Uri.decode(blog.getBlogUrl().blockingSingle()));

        // Deletes the posts read earlier in the test, which leaves the blog with no posts.
        blog.deleteBlogPosts(posts).blockingSingle();
        assertEquals(0, blog.getBlogPost().blockingSingle().getBlogPosts().size());
    }

    @Test
    public void blogListLoadsEachOlderPageOnceAsTheUserScrollsToItsEnd() throws Exception {
        BlogDomain blog = CompositionRoot.getBlogDomain();
        // Forty-one posts, so the list needs more than one page to show them all.
        for (int i = 0; i < 41; i++) {
            BlogPost post = new BlogPost();
            post.setDescription("Day " + i);
            blog.saveBlogPost(post).blockingSingle();
        }
        Activity blogScreen = Robolectric.buildActivity(MainBlogActivity.class).setup().get();
        // Waits for a RecyclerView whose adapter already holds items, so the scrolls below act on
        // the loaded list.
        RecyclerView list = (RecyclerView) await(() -> TestServer.views(blogScreen.getWindow().getDecorView(), RecyclerView.class)
                .stream().filter(v -> ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() > 0)
                .findFirst().orElse(null));
        // Each of the four scrolls goes to the last item and then idles half a second so a page
        // load can finish.
        for (int i = 0; i < 4; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle(500);
        }
        // Exactly 41 items: a page appended twice would give a larger count, and a page never
        // loaded a smaller one.
        assertEquals(41, list.getAdapter().getItemCount());
    }

    /**
     * Requires the guid to be in the gallery table already, so the gallery must be refreshed after
     * the upload.
     */
    private Long luid(String guid) {
        return (Long) MediaMetadataUtils.findItemWithValue("guid", guid, gallery.getMetadataTable()).getKey();
    }
}
