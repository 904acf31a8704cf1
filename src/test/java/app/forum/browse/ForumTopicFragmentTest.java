/*
 * Tests the topic list of a leaf forum and the screens around it: paging with pinned topics first,
 * pull-to-refresh, search, posting as a guest after signing in, the long-press menu, taps,
 * failures, the drawer's personal topic lists, and hiding the bars on scroll. Most tests reach the
 * topics through openGeneralDiscussion, which walks the forum tree as a user would and waits for
 * the first page. topics() finds the fragment nested under the content frame, so tests can read
 * its page and loading fields.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.donate.funds.search.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.core.data.forum.TopicData;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumTopicFragmentTest {
    /**
     * Address of one topic on the local server. It is expected both from a tap and inside the
     * shared text.
     */
    private static final String QUIET_URL = "http://localhost:18092/forum/2/topic/123-quiet-places-to-study";
    @Rule
    public final ForumScreens screens = new ForumScreens();

    /** Forum, Community, General Discussion (which has a sub-forum), then its own row: its topics. */
    private void openGeneralDiscussion(String user, String password) throws Exception {
        screens.start(user, password);
        screens.drawer("Forum");
        screens.untilRows(3);
        screens.tap("Community");
        // Each level is awaited by a row only it has. The parent forum's listing has two rows, as
        // the category's does, so a count could match the old list.
        screens.until(() -> screens.rows().contains("Help and Support"));
        screens.tap("General Discussion");
        screens.until(() -> screens.rows().contains("Off-topic"));
        // The parent forum's own row, first in its listing, opens its topics: 23 rows on the first
        // page.
        screens.tap("General Discussion");
        screens.untilRows(23);
    }

    private ForumTopicFragment topics() {
        Fragment root = screens.activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return (ForumTopicFragment) root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    @Test
    public void leafForumListsStickiesOnTopThenPagesUntilAShortPage() throws Exception {
        openGeneralDiscussion(null, null);
        assertEquals(Arrays.asList("Maintenance on Sunday", "Board rules", "How to format posts", "Quiet places to study"), screens.rows().subList(0, 4));
        // Pinned topics show the sticky marker.
        assertEquals(View.VISIBLE, screens.rowView("Board rules").findViewById(R.id.topic_sticky).getVisibility());
        View row = screens.rowView("Knitting a first sweater");
        // Author, reply count, view count and time, in that order, as the row shows them.
        assertEquals(Arrays.asList("Carol Chen", "2", "150", "Jun 22, 2024"),
                Arrays.asList(ForumScreens.text(row, R.id.topicauthor), ForumScreens.text(row, R.id.reply_num), ForumScreens.text(row, R.id.view_num), ForumScreens.text(row, R.id.topictime)));
        // The short last page brings 26 rows, after which page is expected to read 1.
        screens.scrollToTheShortLastPage(26, () -> topics().loading);
        assertEquals(1, topics().page);
    }

    @Test
    public void pullingDownReloadsTheTopics() throws Exception {
        openGeneralDiscussion("alice", "alice-pass");
        screens.scrollToTheShortLastPage(26, () -> topics().loading);
        // Posting through forumManager leaves the list unaware until it is pulled down.
        screens.app.forumManager.newTopic(ForumScreens.FORUM, "2", "Posted elsewhere", "");
        screens.list().setSelection(0);
        // Dragging 700 px down from the top of the swipe container starts a refresh. The list goes
        // back to one page of 23 rows with the footer, and the next page now reaches 27, one more
        // than before.
        screens.drag(screens.shown(R.id.swipe_container), 700);
        // New topics land at index 3, just below the three rows pinned ahead of ordinary topics.
        screens.until(() -> screens.rows().indexOf("Posted elsewhere") == 3);
        assertEquals(23, screens.rows().size());
        assertEquals(1, screens.list().getFooterViewsCount());
        screens.scrollToEnd();
        screens.untilRows(27);
    }

    @Test
    public void submittedSearchListsTheMatchingTopicsInTheSearchScreen() throws Exception {
        openGeneralDiscussion(null, null);
        Toolbar toolbar = screens.activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("laptop", true);
        screens.screen = Robolectric.buildActivity(ForumSearchActivity.class, screens.nextStarted()).setup().get();
        screens.until(() -> screens.rows().equals(Arrays.asList("Which laptop for students")));
    }

    @Test
    public void newTopicAsksAGuestToSignInThenPostsAndReloads() throws Exception {
        openGeneralDiscussion(null, null);
        screens.shown(R.id.float_action_button).performClick();
        Intent signIn = screens.nextStarted();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        ForumSignInActivity signInScreen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        ((TextView) signInScreen.findViewById(R.id.user_name)).setText("alice");
        // With an empty password the field shows an error and nothing is sent. A wrong one brings
        // the server's refusal as a toast. The right one closes the screen and saves the sign-in.
        signInScreen.findViewById(R.id.send).performClick();
        assertEquals("Please fill this in", ((TextView) signInScreen.findViewById(R.id.password)).getError().toString());
        ((TextView) signInScreen.findViewById(R.id.password)).setText("wrong");
        signInScreen.findViewById(R.id.send).performClick();
        screens.until(() -> "Wrong user name or password.".equals(screens.toast()));
        ((TextView) signInScreen.findViewById(R.id.password)).setText("alice-pass");
        signInScreen.findViewById(R.id.send).performClick();
        screens.until(signInScreen::isFinishing);
        assertEquals("alice", screens.app.forumAuth.getPrimaryPermission(screens.app.forumManager.getModule(ForumScreens.FORUM)));

        screens.shown(R.id.float_action_button).performClick();
        Intent newTopic = screens.nextStarted();
        ForumNewTopicActivity newTopicScreen = Robolectric.buildActivity(ForumNewTopicActivity.class, newTopic).setup().get();
        ((TextView) newTopicScreen.findViewById(R.id.subject)).setText("Hello from the test");
        newTopicScreen.findViewById(R.id.send).performClick();
        screens.until(newTopicScreen::isFinishing);
        // Handing the new-topic screen's result back to the main activity triggers the reload that
        // lists the post.
        shadowOf(screens.activity).receiveResult(newTopic, shadowOf(newTopicScreen).getResultCode(), null);
        screens.until(() -> screens.rows().indexOf("Hello from the test") == 3);
    }

    @Test
    public void longPressSharesATopicAndSubscribesOnlyASignedInUser() throws Exception {
        openGeneralDiscussion(null, null);
        // A guest's menu offers only Share. Signing in adds the subscribe entry.
        assertEquals(Arrays.asList("Share"), screens.longPress("Quiet places to study"));
        screens.chooseFromMenu("Share");
        // The share goes through a chooser, whose EXTRA_INTENT holds the real share: title, blank
        // line, then address.
        Intent share = screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Quiet places to study\n\n" + QUIET_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        screens.app.forumManager.signIn(ForumScreens.FORUM, "bob", "bob-pass");
        assertEquals(Arrays.asList("Share", "Subscribe / unsubscribe"), screens.longPress("Quiet places to study"));
        screens.chooseFromMenu("Subscribe / unsubscribe");
        // The icon shows at once, before the server confirms. subscribedTo then polls the server
        // for the change.
        assertEquals(View.VISIBLE, screens.rowView("Quiet places to study").findViewById(R.id.subscribe_icon).getVisibility());
        screens.until(() -> subscribedTo("Quiet places to study"));
    }

    private boolean subscribedTo(String title) {
        try {
            // The stored subscriptions are cleared first so the fetch of the first 50 comes from
            // the server. Any error becomes an AssertionError, which ends the wait and fails the
            // test at once.
            screens.app.forumManager.clearSubscribedTopics(ForumScreens.FORUM);
            for (TopicData topic : screens.app.forumManager.getSubscribedTopics(ForumScreens.FORUM, 0, 50)) {
                if (topic.title.equals(title)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsAndItsLoadingFooterTakesNoTap() throws Exception {
        openGeneralDiscussion(null, null);
        // The first page is loaded before the server stops, so only the next page fails and the 23
        // rows stay.
        ForumServer.stop();
        screens.scrollToEnd();
        screens.until(() -> "Something went wrong. Please try again.".equals(screens.toast()));
        assertEquals(23, screens.rows().size());
        screens.touch(screens.lastRow());
        assertNull(screens.nextStarted());
    }

    @Test
    public void tappingATopicOpensItsAddress() throws Exception {
        openGeneralDiscussion(null, null);
        screens.tap("Quiet places to study");
        assertEquals(QUIET_URL, screens.nextStarted().getDataString());
    }

    @Test
    public void drawerListsTheSignedInUsersTopics() throws Exception {
        // Starts signed in without opening a forum. Subscribed lists forums before topics, and
        // tapping the forum lists only its subscribed topics.
        screens.start("alice", "alice-pass");
        screens.drawer("Subscribed");
        screens.until(() -> screens.rows().equals(Arrays.asList("Help and Support", "Cannot reset my password", "Welcome to the board")));
        screens.tap("Help and Support");
        screens.until(() -> screens.rows().equals(Arrays.asList("Avatar upload fails", "Cannot reset my password")));
        String[][] firstRows = {{"Unread", "Quiet places to study"}, {"Participated", "Electric bikes worth it?"},
                {"Timeline", "Quiet places to study"}, {"My topics", "Electric bikes worth it?"}, {"My replies", "Cannot reset my password"}};
        for (String[] entry : firstRows) {
            screens.drawer(entry[0]);
            // Each drawer entry replaces the list; only its first row is checked.
            screens.until(() -> !screens.rows().isEmpty() && screens.rows().get(0).equals(entry[1]));
        }
    }

    @Test
    public void scrollingUpHidesTheToolbarAndTheBarBelowAndDownShowsThem() throws Exception {
        openGeneralDiscussion(null, null);
        // Dragging the list up by 400 px hides the toolbar and the bottom bar; dragging it down by
        // the same amount brings both back.
        screens.drag(screens.list(), -400);
        screens.until(() -> !screens.activity.isToolbarShown() && !screens.activity.isBottomBarVisible());
        screens.drag(screens.list(), 400);
        screens.until(() -> screens.activity.isToolbarShown() && screens.activity.isBottomBarVisible());
    }

    /** A saved sign-in the server no longer knows: the list is empty and the server says why. */
    @Test
    public void startedByOfAnUnknownUserShowsTheServersMessage() throws Exception {
        screens.start("dave", "dave-pass");
        // The saved user is one the server rejects: the toast carries the server's message and the
        // empty view shows with no rows.
        screens.drawer("My topics");
        screens.until(() -> "No such user: dave".equals(screens.toast()));
        screens.until(() -> screens.shown(R.id.empty) != null);
        assertFalse(screens.rows().size() > 0);
    }
}
