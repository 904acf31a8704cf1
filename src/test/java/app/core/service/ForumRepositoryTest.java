/*
 * Tests ForumRepository, taken from the application's forumManager, against a forum server that
 * runs on port 18091 for the whole class. Before each test the module's url is pointed at that
 * server, so every repository call goes over HTTP to it. The expected counts, titles and messages
 * are the ones that server returns.
 */
package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.core.data.forum.ConversationList;
import app.core.data.forum.TopicData;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationContext.class)
public class ForumRepositoryTest {
    /**
     * Module id passed to every repository call; getModule(FORUM) returns the module whose url
     * setUp rewrites.
     */
    private static final long FORUM = 6;
    private ForumRepository forums;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the port must match the url set in setUp.
        ForumServer.start(18091);
    }

    @AfterClass
    public static void stopServer() {
        ForumServer.stop();
    }

    @Before
    public void setUp() {
        forums = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
        // Set before every test because Robolectric builds a new application, and with it a new
        // repository, for each test.
        forums.getModule(FORUM).url = "http://localhost:18091/RPC2";
    }

    @Test
    public void topicsComeInPagesOfTheAskedSize() throws Exception {
        // Pages are numbered from 0: page 0 at size 20 is full and page 1 holds the remaining 3,
        // so this listing has 23 topics.
        assertEquals(20, forums.getTopics(FORUM, "2", 0, 20, "").size());
        List<TopicData> last = forums.getTopics(FORUM, "2", 1, 20, "");
        assertEquals(3, last.size());
        // newest activity first: topic 101's replies put it after the older 102
        assertEquals("Introduce yourself here", last.get(2).title);
    }

    @Test
    public void stickyAndAnnouncementModesListOnlyThoseTopics() throws Exception {
        // The last argument picks the listing: empty for ordinary topics, TOP for sticky ones, ANN
        // for announcements.
        List<TopicData> sticky = forums.getTopics(FORUM, "2", 0, 20, "TOP");
        List<TopicData> announcements = forums.getTopics(FORUM, "2", 0, 20, "ANN");
        assertEquals(2, sticky.size());
        assertTrue(sticky.stream().allMatch(t -> t.isSticky));
        assertEquals(1, announcements.size());
        assertEquals("Maintenance on Sunday", announcements.get(0).title);
    }

    @Test
    public void wrongPasswordLeavesAGuestWithTheServersMessage() throws Exception {
        // A failed sign-in is reported in the result rather than thrown; the server's text is
        // passed through as the message and the module stays signed out.
        ForumRepository.ActionResult result = forums.signIn(FORUM, "alice", "wrong");
        assertFalse(result.success);
        assertEquals("Wrong user name or password.", result.message);
        assertFalse(forums.getModule(FORUM).isSignedIn());
    }

    @Test
    public void subscribingShowsInTheSubscribedTopics() throws Exception {
        // Signs in through initModule and authorize rather than signIn; this user already has one
        // subscription on the server before topic 102 is added.
        forums.initModule(FORUM);
        forums.authorize("bob", "bob-pass");
        assertEquals(1, forums.getSubscribedTopics(FORUM, 0, 20).size());
        assertTrue(forums.subscribeTopic(FORUM, "102").success);
        List<TopicData> subscribed = forums.getSubscribedTopics(FORUM, 0, 20);
        assertEquals(2, subscribed.size());
        assertTrue(subscribed.stream().anyMatch(t -> t.topicId.equals("102") && t.isSubscribed));
    }

    @Test
    public void conversationsOfTheSignedInUserArePaged() throws Exception {
        forums.signIn(FORUM, "alice", "alice-pass");
        // Page 0 is full at 20 and page 1 holds 2, so 22 conversations in all.
        assertEquals(20, forums.getConversations(FORUM, 0, 20).data.conversations.size());
        ConversationList last = forums.getConversations(FORUM, 1, 20).data;
        assertEquals(2, last.conversations.size());
        // Participants are keyed by id string and hold raw values: the username comes back as
        // bytes and is decoded here with the platform default charset.
        assertEquals("alice", new String((byte[]) ((java.util.Map<?, ?>) last.conversations.get(0).participants.get("1")).get("username")));
    }

    @Test
    public void topicsOfAnUnknownUserFailWithTheServersMessage() throws Exception {
        // With null as the last argument, an unknown user yields an unsuccessful result carrying
        // the server's text rather than an empty list.
        ForumRepository.ListResult<List<TopicData>> result = forums.getTopicsStartedBy(FORUM, "nobody", null);
        assertFalse(result.success);
        assertEquals("No such user: nobody", result.message);
    }
}
