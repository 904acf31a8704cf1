/*
 * Tests the forum tree browser opened from the drawer as a guest: the top-level list, going into
 * categories and back, link forums, a load that fails after the user has left, and refreshing a
 * stored tree. The @Before method starts the app and opens Forum, so loading is already under way
 * when each test body runs. browse() finds the browse fragment nested inside the content-frame
 * fragment.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.donate.funds.search.R;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumBrowseFragmentTest {
    @Rule
    public final ForumScreens screens = new ForumScreens();

    @Before
    public void start() throws Exception {
        screens.start(null, null);
        screens.drawer("Forum");
    }

    /** No forum of the stand-in has the parent "-1": the list falls back to the forums under the first root's parent ("0"). */
    @Test
    public void forumFromTheDrawerListsItsTopLevelUnderTheModuleName() throws Exception {
        // The tree loads in the background, so the test waits for the three rows before reading
        // them.
        screens.untilRows(3);
        assertEquals(Arrays.asList("Community", "Staff Room", "Project Website"), screens.rows());
        assertEquals("Forum", screens.activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void categoryAndParentForumListTheirChildrenAndBackReturns() throws Exception {
        screens.untilRows(3);
        screens.tap("Community");
        // A category lists its children. A parent forum lists itself first, then its sub-forums.
        // Back returns to the category's list.
        screens.until(() -> screens.rows().equals(Arrays.asList("General Discussion", "Help and Support")));
        screens.tap("General Discussion");
        screens.until(() -> screens.rows().equals(Arrays.asList("General Discussion", "Off-topic")));
        screens.activity.onBackPressed();
        screens.until(() -> screens.rows().equals(Arrays.asList("General Discussion", "Help and Support")));
    }

    @Test
    public void linkForumOpensItsAddress() throws Exception {
        screens.untilRows(3);
        // A link forum does not list children; it starts a view intent for its address.
        screens.tap("Project Website");
        assertEquals("http://localhost:18080/", screens.nextStarted().getDataString());
    }

    /** The load waits on a server that never answers; the user goes elsewhere, then the load fails. */
    @Test
    public void aLoadThatFailsAfterTheUserLeftTheScreenOnlyReportsIt() throws Exception {
        ForumBrowseFragment browse;
        // Port 0 binds a free port that accepts connections but never replies, so the load hangs.
        // Closing the socket when the block ends makes the load fail only after the user has
        // switched to Downloads.
        try (ServerSocket unanswered = new ServerSocket(0)) {
            screens.app.forumManager.getModule(ForumScreens.FORUM).url = "http://localhost:" + unanswered.getLocalPort() + "/RPC2";
            screens.until(() -> browse() != null && browse().loadTask != null);
            browse = browse();
            screens.drawer("Downloads");
            // Running the pending transactions detaches the browse fragment before the socket
            // closes, so the failure arrives for a fragment that has already left.
            screens.activity.getSupportFragmentManager().executePendingTransactions();
        }
        screens.until(() -> "Something went wrong. Please try again.".equals(screens.toast()));
        // The failure still shows as a toast, while the fragment held from before stays detached.
        assertFalse(browse.isAdded());
    }

    private ForumBrowseFragment browse() {
        Fragment root = screens.activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return (ForumBrowseFragment) root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    /** The stored forum tree is dropped and fetched again. */
    @Test
    public void refreshFromTheMenuFetchesTheTreeAgain() throws Exception {
        screens.untilRows(3);
        // A one-forum tree is written into the stored preferences, and the module's in-memory list
        // is cleared. Reopening Forum then has to read the stored copy. Refresh discards it and
        // fetches the three server forums again.
        String stored = "[{\"id\":\"9\",\"name\":\"Old forum\",\"parentId\":\"0\"}]";
        screens.app.getSharedPreferences("forum_data", Context.MODE_PRIVATE).edit().putString("forums_6", stored).commit();
        screens.app.forumManager.getModule(ForumScreens.FORUM).forums = null;
        screens.drawer("Forum");
        screens.until(() -> screens.rows().equals(Arrays.asList("Old forum")));
        screens.clickMenu(R.id.menu_refresh);
        screens.untilRows(3);
    }
}
