/*
 * Drives MainActivity and its FeedItemListFragment as a user would, against a feed server that the
 * class rule keeps running, and checks what the list shows and what the database holds. The
 * helpers form a small harness: start and startAndSync launch the activity, waitFor runs the main
 * looper with real sleeps until a condition holds and then lays the window out at 720 by 1280, and
 * settle waits for the list's own refresh, reload and paging tasks. row, menu, option, choose,
 * drawer and drag act on views the way a finger would. Each test launches its own activity, and
 * many read the fragment's fields (reloadTask, pagingTask, pendingRefreshes, feedAdapter) directly
 * to tell when its work is done.
 */
package app.feeditem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.donate.funds.search.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.common.BackgroundTask;
import app.feeditem.core.model.FeedDisplayType;
import app.feeditem.provider.RecentSearchProvider;
import app.feeditem.ui.adapter.FeedItemAdapter;
import g.i.a.d.d_2;
import stubs.feeds.FeedServer;

/**
 * The feed list as MainActivity hosts it, on the stand-in feed server: news 75 items (News 75
 * newest), podcast 3 episodes, blog 2 posts, notes 2; a sync at the start stores them all.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListFragmentTest {
    private static final String BASE = "http://localhost:18080/";
    /**
     * Kept so that tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ApplicationContext app;

    @ClassRule
    public static final ExternalResource server = FeedServer.rule();

    // ---- driving the app as a user ----

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume, which starts the app's
        // initial sync.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        app = (ApplicationContext) activity.getApplication();
        // Start is finished when no sync is running, the fragment is attached under its tag, its
        // first reload has ended with reloadTask back to null, and its adapter exists.
        waitFor(() -> app.getSyncCount() == 0 && list() != null && list().reloadTask == null && list().feedAdapter != null);
    }

    private void startAndSync() {
        start(new Intent(Intent.ACTION_MAIN));
        // More than one adapter row means real items have arrived, not just the placeholder at
        // position 0.
        waitFor(() -> list().feedAdapter.getItemCount() > 1);
    }

    private FeedItemListFragment list() {
        // Looked up by tag on every call, because drawer choices and searches replace the fragment
        // with a new instance; a reference kept from earlier goes stale.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Runs the main looper (its clock too) until the condition holds, then lays the window out. */
    private void waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms, about ten seconds. The looper clock is advanced so delayed
        // posts run, and the real sleep gives background threads time to make progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
        // The layout is redone after every wait because the window has no real screen;
        // RecyclerView only creates view holders for rows it has been laid out to show, so row
        // lookups depend on this.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Lets the list's tasks finish. */
    private void settle() {
        waitFor(() -> {
            FeedItemListFragment f = list();
            // A paging task counts as idle once it is FINISHED, even though the field is not
            // cleared.
            return f.pendingRefreshes == 0 && f.reloadTask == null && (f.pagingTask == null || f.pagingTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        });
    }

    private void drawer(String title) {
        FeedItemListFragment shown = list();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Taps every entry with that title; if none matches, nothing is tapped and the wait below
        // times out.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        // The wait needs a new fragment instance, so choosing the entry that is already shown
        // would time out.
        waitFor(() -> list() != shown && list().feedAdapter != null && list().reloadTask == null);
    }

    /** The unread count beside a drawer entry; null when the entry is not there. */
    private String drawerCount(String title) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return ((TextView) menu.getItem(i).getActionView()).getText().toString();
        return null;
    }

    private List<FeedItem> items() {
        List<FeedItem> items = new ArrayList<>();
        // The adapter's list holds nulls as placeholder rows; dropping them here means these
        // indexes differ from adapter positions.
        for (FeedItem item : list().feedAdapter.getItems())
            if (item != null)
                items.add(item);
        return items;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items())
            titles.add(item.getTitle());
        return titles;
    }

    private int position(String title) {
        // Searches the raw list with its nulls, so the result is an adapter position the
        // RecyclerView can use; -1 when no row has the title.
        List<FeedItem> all = list().feedAdapter.getItems();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) != null && all.get(i).getTitle().equals(title))
                return i;
        return -1;
    }

    private View row(String title) {
        int position = position(title);
        // Scrolls first because only rows near the visible area have view holders; a missing title
        // gives position -1 and the wait below times out.
        list().recyclerView.scrollToPosition(position);
        waitFor(() -> list().recyclerView.findViewHolderForAdapterPosition(position) != null);
        return list().recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(String title, int viewId) {
        TextView view = row(title).findViewById(viewId);
        // A view that is not VISIBLE reads as null, so a hidden status can be told apart from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses the row and taps the bottom-sheet menu's entry; returns the entries, disabled ones in brackets. */
    private String menu(String title, String entry) {
        // The long press opens a dialog; its view tree is searched for the d_2 view, and that
        // view's children are read as the entry TextViews.
        row(title).performLongClick();
        d_2 sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d_2.class);
        StringBuilder entries = new StringBuilder();
        TextView chosen = null;
        for (int i = 0; i < sheet.getChildCount(); i++) {
            TextView view = (TextView) sheet.getChildAt(i);
            // Disabled entries are wrapped in brackets and every entry ends with a semicolon, for
            // example Star / unstar;[Go to channel];.
            entries.append(view.isEnabled() ? view.getText() : "[" + view.getText() + "]").append(";");
            if (view.getText().toString().equals(entry))
                chosen = view;
        }
        // If no entry has that text, nothing is tapped and only the listing is returned.
        if (chosen != null)
            chosen.performClick();
        settle();
        return entries.toString();
    }

    private void option(int id) {
        // Clicks the options item through Robolectric and runs the looper, so any dialog it opens
        // exists when this returns.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int which) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the list's adapter for that
        // position, and the position is passed as the id too.
        choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
        settle();
    }

    private void confirmSweet() {
        // The confirm button is found by the alert library's own resource id, not by one of the
        // app's.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    private void tapSnackbarAction() {
        // The Snackbar is found inside the coordinator layout, and its action button is the undo.
        find(activity.findViewById(R.id.main_coordinator_layout), Snackbar.SnackbarLayout.class).findViewById(R.id.snackbar_action).performClick();
        settle();
    }

    /** A finger drag over the list from one height to another. */
    private void drag(int fromY, int toY) {
        RecyclerView view = list().recyclerView;
        // All events share one down time; the moves are 10 ms apart, the up comes 120 ms after the
        // down, and x stays at 300.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300, fromY + (toY - fromY) * i / 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 300, toY, 0));
        settle();
    }

    private void scrollToEnd() {
        // Twenty large scrolls, each followed by settle, so a page load triggered near the end
        // finishes before the next scroll.
        for (int i = 0; i < 20; i++) {
            list().recyclerView.scrollBy(0, 100000);
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    // ---- one test a job ----

    @Test
    public void startShowsAllItemsNewestFirstAndEachModuleItsOwn() {
        startAndSync();
        List<FeedItem> all = items();
        // Only the first page of 50 is shown, although 82 items are stored.
        assertEquals(50, all.size());
        assertEquals("Note two", all.get(0).getTitle());
        // Dates must not increase down the list; equal dates are allowed.
        for (int i = 1; i < all.size(); i++)
            assertFalse(all.get(i).getPubDate().after(all.get(i - 1).getPubDate()));
        assertEquals("All items", activity.getTitle());
        // The News entry counts its 75 unread items, since nothing has been read yet.
        assertEquals("75", drawerCount("News"));

        drawer("Podcasts");
        assertEquals("Podcasts", activity.getTitle());
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), titles());
        assertEquals("Weekly Podcast", rowText("Episode 2", R.id.feeditem_feed));
        drawer("Highlights");
        assertEquals("Highlights", activity.getTitle());
        assertEquals(List.of("Second post", "Hello Atom", "News 75"), titles().subList(0, 3));
        // Starring News 75 makes it the only item in Starred.
        menu("News 75", "Star / unstar");
        drawer("Starred");
        assertEquals("Starred", activity.getTitle());
        assertEquals(List.of("News 75"), titles());
        // After setModuleDeleted(3L, false) and a drawer refresh, no entry titled Blogs is left,
        // so drawerCount returns null.
        app.database.setModuleDeleted(3L, false);
        activity.refreshNavigationDrawer();
        assertNull(drawerCount("Blogs"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() {
        startAndSync();
        drawer("News");
        // The first page holds 50 items and scrolling loads the remaining 25; a page shorter than
        // 50 sets endReached, so no further pages are asked for.
        assertEquals(50, items().size());
        scrollToEnd();
        assertEquals(75, items().size());
        assertEquals("News 1", items().get(74).getTitle());
        assertTrue(list().endReached);
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastShowsTheNewItems() {
        startAndSync();
        // Deletes the notes feed's items directly in SQL so that the next sync has to add them
        // back.
        app.database.getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE Guid = 'notes-rdf')");
        // Called directly rather than through a pull gesture; it starts a sync and shows a toast.
        list().onRefresh();
        assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
        // The items only come back once the sync's broadcast has reloaded the list.
        waitFor(() -> titles().contains("Note two"));
        assertEquals(List.of("Note two", "Note one"), titles().subList(0, 2));
    }

    @Test
    public void tappingAnItemOpensItsArticle() {
        startAndSync();
        row("Note one").performClick();
        // A tap starts an ACTION_VIEW intent for the item's link rather than opening a screen of
        // the app.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BASE + "notes/1", opened.getDataString());
    }

    @Test
    public void longPressTogglesStarAndReadAndDeletesWithUndo() {
        startAndSync();
        drawer("News");
        String entries = menu("News 74", "Star / unstar");
        // For a plain news item the media and download entries are disabled, and so is Go to
        // channel inside the module's own list, while Delete is enabled.
        assertEquals("Star / unstar;Read / unread;[Played / not played];[Go to channel];Delete;[Download];[Pause download];[Resume download];[Delete download];", entries);
        menu("News 74", "Read / unread");
        assertEquals(View.VISIBLE, row("News 74").findViewById(R.id.feeditem_star).getVisibility());
        assertEquals(View.GONE, row("News 74").findViewById(R.id.feeditem_unread).getVisibility());
        // items() skips the placeholder, so index 1 is News 74, after News 75.
        FeedItem stored = app.database.getItemStates(List.of(items().get(1))).get(0);
        assertTrue(stored.getIsStar() && stored.getIsRead());
        // With MarkReadOnStar on, starring also marks the item read; commit writes at once, so the
        // next action sees the setting.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("MarkReadOnStar", true).commit();
        menu("News 72", "Star / unstar");
        assertEquals(View.GONE, row("News 72").findViewById(R.id.feeditem_unread).getVisibility());
        assertTrue(app.database.getItemStates(List.of(items().get(3))).get(0).getIsRead());

        // Delete removes the row at once and the database drops to 74 items; the Snackbar's undo
        // brings it back to 75.
        menu("News 73", "Delete");
        assertEquals(-1, position("News 73"));
        assertEquals(74, app.database.getModuleItems(1L, 100, 0).size());
        tapSnackbarAction();
        waitFor(() -> titles().contains("News 73"));
        assertEquals(75, app.database.getModuleItems(1L, 100, 0).size());
    }

    @Test
    public void longPressGoesToTheItemsOwnChannel() {
        startAndSync();
        drawer("Highlights");
        // Go to channel is enabled in Highlights and switches to the list of the item's own
        // module.
        menu("Hello Atom", "Go to channel");
        waitFor(() -> "Blogs".contentEquals(activity.getTitle()));
        assertEquals(FeedDisplayType.Module, list().displayType);
        // The Blogs module holds both the notes and the blog feeds: four items, newest first.
        assertEquals(List.of("Note two", "Note one", "Second post", "Hello Atom"), titles());
    }

    @Test
    public void mediaItemDownloadsShowOnTheRowAndInDownloads() {
        startAndSync();
        drawer("Podcasts");
        // For a podcast episode the played and Download entries are enabled and Delete is
        // disabled; pause, resume and delete download start disabled.
        assertEquals("Star / unstar;Read / unread;Played / not played;[Go to channel];[Delete];Download;[Pause download];[Resume download];[Delete download];",
                menu("Episode 2", "Download"));
        // The state is read from the download tracker; -1 means no download exists for that URL.
        waitFor(() -> Download.STATE_DOWNLOADING == state(BASE + "media/episode2.mp3"));
        menu("Episode 2", "Pause download");
        waitFor(() -> "Paused".equals(rowText("Episode 2", R.id.feeditem_status)));
        menu("Episode 2", "Resume download");
        waitFor(() -> "Downloaded".equals(rowText("Episode 2", R.id.feeditem_status)));

        drawer("Downloads");
        assertEquals(List.of("Episode 2"), titles());
        drawer("Podcasts");
        menu("Episode 1", "Played / not played");
        assertEquals("Played", rowText("Episode 1", R.id.feeditem_status));
        menu("Episode 2", "Delete download");
        // Deleting the download removes it from the tracker and hides the row's status view, which
        // rowText reports as null.
        waitFor(() -> state(BASE + "media/episode2.mp3") == -1 && rowText("Episode 2", R.id.feeditem_status) == null);
        drawer("Downloads");
        assertTrue(titles().isEmpty());
    }

    private static int state(String url) {
        // Downloads are keyed by their media URL.
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url);
        return download == null ? -1 : download.state;
    }

    @Test
    public void optionsSortHideReadAndLayout() {
        startAndSync();
        drawer("News");
        // Sort choice 1 puts News 1 first and choice 0 restores News 75 first.
        option(R.id.menu_sortby);
        choose(1);
        assertEquals("News 1", items().get(0).getTitle());
        option(R.id.menu_sortby);
        choose(0);
        menu("News 75", "Read / unread");
        // Hide read drops News 75, marked read just before, so News 74 leads; show read brings it
        // back.
        option(R.id.menu_hide_read);
        settle();
        assertEquals("News 74", items().get(0).getTitle());
        option(R.id.menu_show_read);
        settle();
        assertEquals("News 75", items().get(0).getTitle());

        // Picks every layout in LAYOUTS by its index in the choice dialog; each must be stored on
        // the module and still render rows, and the last one leaves a 2-span grid.
        for (int i = 0; i < PlaybackSpeedDialog.LAYOUTS.length; i++) {
            option(R.id.menu_layout);
            choose(i);
            assertEquals(PlaybackSpeedDialog.LAYOUTS[i], list().module.getLayout());
            assertNotNull(row("News 70"));
        }
        assertEquals(2, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void optionsMarkAllReadThenDeleteAllReadKeepsStarredAndDeleteAllUndoes() {
        startAndSync();
        markAllRead();
        assertEquals(View.GONE, row("Note two").findViewById(R.id.feeditem_unread).getVisibility());
        drawer("News");
        markAllRead();
        assertEquals(View.GONE, row("News 60").findViewById(R.id.feeditem_unread).getVisibility());
        menu("News 74", "Star / unstar");
        option(R.id.menu_deleteallread);
        // Delete all read keeps starred items even when they are read, so only News 74 remains.
        confirmSweet();
        assertEquals(List.of("News 74"), titles());

        drawer("Blogs");
        option(R.id.menu_delete_all);
        confirmSweet();
        // After delete all only the placeholder row is left and the empty view shows; undo brings
        // back the 4 items.
        assertEquals(1, list().feedAdapter.getItemCount());
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        tapSnackbarAction();
        waitFor(() -> items().size() == 4);
    }

    private void markAllRead() {
        option(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void searchOpensAResultListSavesTheQueryAndASuggestionSearchesIt() throws Exception {
        startAndSync();
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Passing true submits the query, which replaces the list with a Search list titled by the
        // query.
        searchView.setQuery("News 7", true);
        waitFor(() -> list().displayType == FeedDisplayType.Search && list().reloadTask == null);
        assertEquals("News 7", activity.getTitle());
        // Seven matches, newest first.
        assertEquals(List.of("News 75", "News 74", "News 73", "News 72", "News 71", "News 70", "News 7"), titles());

        activity.onBackPressed();
        waitFor(() -> list().displayType == FeedDisplayType.All);
        settle();
        FeedItemListFragment all = list();
        searchView = all.searchView;
        // The platform's SearchManager reads the manifest's searchable configuration; the test host does not.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        // SearchableInfo is built with the hidden static getActivityMetaData from the activity's
        // meta-data, because the SearchView needs it to offer suggestions.
        searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, activity), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0)));
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        // Queries the recent-search provider's suggestion URI with an empty argument; the one
        // saved query comes back.
        suggestions.changeCursor(app.getContentResolver().query(Uri.parse("content://" + RecentSearchProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{""}, null));
        assertEquals(1, suggestions.getCount());
        // Clicking suggestion 0 runs its query in a new list fragment.
        all.onSuggestionClick(0);
        waitFor(() -> list() != all && list().reloadTask == null);
        assertEquals("News 7", list().searchTerm);
    }

    @Test
    public void aFeedAddressOpensItsPreviewAndANonFeedTheEmptyText() {
        // Each pair is a served file and the title of the first item its preview shows.
        String[][] feeds = {{"news.rss", "News 1"}, {"blog.atom", "Hello Atom"}, {"notes.rdf", "Note one"}};
        for (String[] feed : feeds) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + feed[0])));
            assertEquals(FeedDisplayType.Preview, list().displayType);
            assertEquals(feed[1], items().get(0).getTitle());
            assertEquals(BASE + feed[0], activity.getTitle());
        }
        // A page that no parser can read leaves the list empty, and the empty view is shown.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "index.html")));
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
    }

    @Test
    public void scrollingUpHidesTheBarUnderTheListAndDownShowsIt() {
        startAndSync();
        // A finger moving up from y 1000 to 200 hides the bottom bar, and moving back down shows
        // it again.
        drag(1000, 200);
        assertFalse(activity.isBottomBarVisible());
        drag(200, 1000);
        assertTrue(activity.isBottomBarVisible());
    }

    @Test
    public void theFirstItemShowsWholeBelowTheToolbarAfterStartLayoutAndSort() {
        startAndSync();
        assertFirstRowBelowToolbar();
        drawer("News");
        list().onLayoutSelected("GRID");
        assertFirstRowBelowToolbar();
        option(R.id.menu_sortby);
        choose(1);
        assertFirstRowBelowToolbar();
    }

    private void assertFirstRowBelowToolbar() {
        int[] toolbar = new int[2];
        int[] row = new int[2];
        activity.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        waitFor(() -> list().recyclerView.findViewHolderForAdapterPosition(1) != null);
        list().recyclerView.findViewHolderForAdapterPosition(1).itemView.getLocationInWindow(row);
        // Position 1, the first real item after the placeholder at 0, must start at or below the
        // toolbar's bottom edge in window coordinates.
        assertTrue(row[1] >= toolbar[1] + activity.findViewById(R.id.toolbar).getHeight());
    }

    // ---- the rules the list rests on ----

    @Test
    public void placeholdersSitAtRowBoundariesForAListAndAGrid() {
        startAndSync();
        drawer("News");
        // The list has a placeholder at 0 and at 2, then one every 11 positions; the 3-span grid
        // has 0 and 4, then one every 16.
        assertEquals(List.of(0, 2, 13, 24, 35, 46), nulls());
        list().onLayoutSelected("GRID");
        assertEquals(List.of(0, 4, 20, 36, 52), nulls());
        FeedItemAdapter adapter = list().feedAdapter;
        // View type -2 is the leading placeholder, -1 a later placeholder and 0 an item.
        assertEquals(List.of(-2, -1, 0), List.of(adapter.getItemViewType(0), adapter.getItemViewType(4), adapter.getItemViewType(20)));
        GridLayoutManager grid = (GridLayoutManager) list().recyclerView.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        // In the grid placeholders span all 3 columns and items take one.
        assertEquals(List.of(3, 1, 3), List.of(grid.getSpanSizeLookup().getSpanSize(4), grid.getSpanSizeLookup().getSpanSize(5), grid.getSpanSizeLookup().getSpanSize(20)));
    }

    @Test
    public void theRowStateRefreshStopsWhilePausedAndRunsOnceAfterEachResume() {
        startAndSync();
        // In each cycle, 3 s of looper time while paused leave no refreshRunnable queued, and
        // after a resume exactly one is queued, so repeated resumes never stack copies.
        for (int i = 0; i < 3; i++) {
            controller.pause();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(0, queuedStateRefreshes());
            controller.resume();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(1, queuedStateRefreshes());
        }
    }

    private int queuedStateRefreshes() {
        int count = 0;
        // Walks the main looper's message queue by its private mMessages head and next links,
        // counting messages whose callback is the fragment's refreshRunnable.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() == list().refreshRunnable)
                count++;
        return count;
    }

    private List<Integer> nulls() {
        List<Integer> nulls = new ArrayList<>();
        List<FeedItem> all = list().feedAdapter.getItems();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) == null)
                nulls.add(i);
        return nulls;
    }

    @Test
    public void pagingAfterAReloadStartsPastTheRowsTheReloadFetched() {
        startAndSync();
        Feed news = app.database.getFeeds().get(0);
        List<FeedItem> older = new ArrayList<>();
        // 100 extra items a minute apart, each older than the one before, so Old 100 is the oldest
        // of all.
        for (int n = 1; n <= 100; n++) {
            FeedItem item = new FeedItem();
            item.setFeed(news);
            item.setTitle("Old " + n);
            item.setLink(BASE + "old/" + n);
            item.setPubDate(new Date(1600000000000L - n * 60000L));
            older.add(item);
        }
        app.database.insertItems(older);
        drawer("News");
        // One scroll to the end loads the second page of 50, making 100 rows.
        list().recyclerView.scrollBy(0, 100000);
        settle();
        assertEquals(100, items().size());
        // A reload fetches everything shown so far in one page, so pageSize grows past 100 and the
        // list holds exactly pageSize rows.
        list().reloadItems();
        settle();
        assertTrue(list().pageSize > 100);
        assertEquals(list().pageSize, items().size());
        // Paging after the reload has to continue past the rows it fetched: 175 rows, all
        // distinct, none skipped or repeated, with Old 100 last.
        scrollToEnd();
        List<String> titles = titles();
        assertEquals(175, titles.size());
        assertEquals(175, new HashSet<>(titles).size());
        assertEquals("Old 100", titles.get(174));
    }
}
