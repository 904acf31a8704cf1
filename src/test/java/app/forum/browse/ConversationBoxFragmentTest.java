/*
 * Tests the conversation inbox as a user reaches it through ForumScreens: each test starts the app
 * against the local forum server, opens the inbox from the drawer and waits for its first load to
 * end before checking rows, menus, taps and failures. The rule's app and activity fields are set
 * by start and read by every helper. inbox() looks up whatever fragment holds the content-frame
 * tag, so it is null until the drawer switch has taken effect.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.donate.funds.search.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.TimeZone;

import app.core.common.BackgroundTask;
import app.core.data.forum.Conversation;
import app.core.util.DateUtil;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationBoxFragmentTest {
    @Rule
    public final ForumScreens screens = new ForumScreens();

    /**
     * A null user opens the inbox as a guest. The wait ends once loadTask exists and reports
     * FINISHED, which holds after a failed load as well as a successful one.
     */
    private void openInbox(String user, String password) throws Exception {
        screens.start(user, password);
        screens.drawer("Inbox");
        // inbox() is checked for null first so the condition can be polled while the drawer's
        // fragment transaction is still pending, instead of throwing.
        screens.until(() -> inbox() != null && inbox().loadTask != null && inbox().loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
    }

    private ConversationBoxFragment inbox() {
        Fragment shown = screens.activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // Returns null rather than failing a cast when another screen holds the tag, which keeps
        // it usable inside until().
        return shown instanceof ConversationBoxFragment ? (ConversationBoxFragment) shown : null;
    }

    @Test
    public void inboxListsTwentyConversationsAPageUntilAShortPage() throws Exception {
        openInbox("alice", "alice-pass");
        // A first page brings 20 rows. Scrolling to the end adds a short second page for 22 in
        // all, after which page is expected to read 1 and nothing more is requested.
        assertEquals(20, screens.rows().size());
        View row = screens.rowView("Message 22 about the meetup");
        assertEquals(Arrays.asList("alice", "Jun 22, 2024"), Arrays.asList(ForumScreens.text(row, R.id.conversationauthor), ForumScreens.text(row, R.id.conversationtime)));
        assertEquals("bob", ForumScreens.text(screens.rowView("Message 21 about the meetup"), R.id.conversationauthor));
        screens.scrollToTheShortLastPage(22, () -> inbox().loading);
        assertEquals(1, inbox().page);
    }

    @Test
    public void refreshFromTheMenuReloadsFromTheFirstPage() throws Exception {
        openInbox("alice", "alice-pass");
        assertEquals(20, screens.rows().size());
        screens.scrollToEnd();
        screens.untilRows(22);
        // Back at the top before refreshing: the reload must start over with 20 rows and restore
        // the loading footer, so the second page can be fetched again.
        screens.list().setSelection(0);
        screens.clickMenu(R.id.menu_refresh);
        screens.untilRows(20);
        assertEquals(1, screens.list().getFooterViewsCount());
        screens.scrollToEnd();
        screens.untilRows(22);
    }

    @Test
    public void newConversationAsksAGuestToSignInThenSendsAndReloads() throws Exception {
        openInbox(null, null);
        // As a guest, the new-conversation item starts the sign-in screen instead of the compose
        // screen. The sign-in is then done directly through forumManager.
        screens.clickMenu(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), screens.nextStarted().getComponent().getClassName());
        screens.app.forumManager.signIn(ForumScreens.FORUM, "alice", "alice-pass");

        screens.clickMenu(R.id.menu_new_conversation);
        // The compose screen is started for a result, so its intent is read from the main
        // activity's shadow and built by hand. receiveResult later hands its result code back,
        // which triggers the reload.
        Intent intent = shadowOf(screens.activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        ((TextView) compose.findViewById(R.id.recipient)).setText("bob");
        compose.findViewById(R.id.send).performClick();
        // With an empty subject, send only marks the field with an error and the screen stays
        // open.
        assertNotNull(((TextView) compose.findViewById(R.id.subject)).getError());
        ((TextView) compose.findViewById(R.id.subject)).setText("Lunch on Friday?");
        compose.findViewById(R.id.send).performClick();
        screens.until(compose::isFinishing);
        shadowOf(screens.activity).receiveResult(intent, shadowOf(compose).getResultCode(), null);
        screens.until(() -> screens.rows().indexOf("Lunch on Friday?") == 0);
        Conversation sent = inbox().adapter.getItem(0);
        // The sent time comes from the server, so the expected text is formatted from the stored
        // lastPostDate in the default time zone rather than written out.
        assertEquals(DateUtil.formatTime(screens.app, sent.lastPostDate, TimeZone.getDefault()),
                ForumScreens.text(screens.rowView("Lunch on Friday?"), R.id.conversationtime));
    }

    @Test
    public void tappingAConversationOpensIt() throws Exception {
        openInbox("alice", "alice-pass");
        assertEquals(20, screens.rows().size());
        screens.tap("Message 22 about the meetup");
        // A tap records the chosen conversation in forumSession and starts a view intent for its
        // address on the local server.
        assertEquals("22", screens.app.forumSession.selectedConversation.id);
        assertEquals("http://localhost:18092/conversation/22", screens.nextStarted().getDataString());
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsAndItsLoadingFooterTakesNoTap() throws Exception {
        openInbox("alice", "alice-pass");
        // Stopping the server after the first page makes the next-page request fail. The 20 rows
        // stay, and a tap on the footer row below them starts nothing.
        ForumServer.stop();
        screens.scrollToEnd();
        screens.until(() -> "Something went wrong. Please try again.".equals(screens.toast()));
        assertEquals(20, screens.rows().size());
        screens.touch(screens.lastRow());
        assertNull(screens.nextStarted());
    }

    @Test
    public void failedLoadShowsTheServersMessageOrTheStandardErrorAndTheEmptyText() throws Exception {
        // A guest's load is refused with the server's own message, shown as a toast beside the
        // empty view. Once the server is gone, refresh falls back to the generic error.
        openInbox(null, null);
        assertEquals("Please sign in first.", screens.toast());
        assertNotNull(screens.shown(R.id.empty));
        ForumServer.stop();
        screens.clickMenu(R.id.menu_refresh);
        screens.until(() -> "Something went wrong. Please try again.".equals(screens.toast()) && screens.shown(R.id.empty) != null);
    }
}
