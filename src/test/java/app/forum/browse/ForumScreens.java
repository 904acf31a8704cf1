/*
 * Provides a JUnit rule that boots the main activity under Robolectric against a local forum
 * server and drives it as a user would, through drawer items, taps, scrolls, drags and menu
 * clicks. start must run first: it sets app, activity and screen, which every helper reads, and
 * after() stops the server once each test ends. Helpers look only at the activity in screen, find
 * the topmost visible view with an id in its tree, and read row titles from adapter items rather
 * than from views. Waiting advances both real time, for background loads, and the main looper,
 * laying out the screen each round so lists react to scrolling.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.donate.funds.search.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.data.forum.Conversation;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import stubs.forum.ForumServer;

/**
 * A test rule: the app started as the launcher does, driven as a user drives it, against a fresh
 * stand-in forum server that stops after the test.
 */
public class ForumScreens extends ExternalResource {
    /**
     * The module id passed to forumManager and forumAuth in every test. SERVER is the RPC endpoint
     * on the port that start opens.
     */
    public static final long FORUM = 6;
    public static final String SERVER = "http://localhost:18092/RPC2";
    public ApplicationContext app;
    public MainActivity activity;
    /** The screen the helpers look at: the main one, or one it opened. */
    public Activity screen;

    /** Starts the server; with a user, that user's sign-in is saved as after an earlier sign-in. */
    public void start(String user, String password) throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumServer.start(18092);
        // The module is pointed at the local server before the activity is built, so its very
        // first load goes there.
        app.forumManager.getModule(FORUM).url = SERVER;
        if (user != null) {
            // Saving the credentials before the activity exists makes it start already signed in.
            app.forumAuth.save(app.forumManager.getModule(FORUM), user, password);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity;
    }

    @Override
    protected void after() {
        ForumServer.stop();
    }

    public void drawer(String title) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Runs the item's action as a tap would. Every item with that title is triggered,
                // not only the first.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    /** Lets the background loads and the main thread's posts (animations, delays) run until the condition holds. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 20 ms sleep plus 50 ms of looper time, about 8 s real and 20 s
        // simulated. After that the assertion fails with the current rows and the latest toast in
        // its message.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Lists create row views and react to scrolling, including asking for the next page,
            // only when laid out, so each round lays the screen out again.
            layout(screen);
        }
        assertTrue("rows: " + rows() + " toast: " + toast(), condition.getAsBoolean());
    }

    public void untilRows(int count) throws InterruptedException {
        until(() -> rows().size() == count);
    }

    /** Lays the screen out and draws it, which also runs the views' animations. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // 720×1280 px is the configured w360dp-h640dp screen at xhdpi's 2× density.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Animations measure progress from the attach info's drawing time. Setting it to the
        // current uptime lets them advance as the looper clock moves.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
    }

    /** The list on screen (the topmost, when lists are stacked). */
    public ListView list() {
        List<View> found = new ArrayList<>();
        find(screen.getWindow().getDecorView(), R.id.list, found);
        // The last match in depth-first order is the deepest or latest view, such as a child
        // fragment's list above its parent's.
        return found.isEmpty() ? null : (ListView) found.get(found.size() - 1);
    }

    public View shown(int id) {
        List<View> found = new ArrayList<>();
        find(screen.getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void find(View view, int id, List<View> found) {
        // A hidden view, and everything under a hidden group, is skipped, so lists in fragments
        // that are not shown are never found.
        if (view.isShown() && view.getId() == id) {
            found.add(view);
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The rows' titles: a forum's name, a topic's title, a conversation's title. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Header and footer positions, and items of other types, add nothing. That can leave
        // rows() shorter than the adapter's count.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ForumData) {
                rows.add(((ForumData) item).name);
            } else if (item instanceof ForumItem) {
                ForumItem forumItem = (ForumItem) item;
                // Forum rows mixed into a topic list show the forum's name; other items show their
                // title.
                rows.add(forumItem.type == ForumItem.ItemType.Forum ? forumItem.forumName : forumItem.title);
            } else if (item instanceof Conversation) {
                rows.add(((Conversation) item).title);
            }
        }
        return rows;
    }

    /** The list position of the row with this title (the spacer header is position 0). */
    public int position(String title) {
        // indexOf gives -1 for an unknown title. With one header that becomes position 0, the
        // header itself.
        return rows().indexOf(title) + list().getHeaderViewsCount();
    }

    public void tap(String title) {
        // Calls the item-click listener directly with no view. Unlike touch(), it skips the list's
        // own decision on whether the row takes clicks.
        list().performItemClick(null, position(title), 0);
    }

    /** The row's view, scrolled to the top of the list. */
    public View rowView(String title) {
        ListView list = list();
        // setSelection brings the position to the top, and after layout it is the list's first
        // child.
        list.setSelection(position(title));
        layout(screen);
        return list.getChildAt(0);
    }

    /** Long-presses the row and returns the titles of its context menu. */
    public List<String> longPress(String title) {
        // Opens the row's context menu as a long press does. The looper is idled so the dialog
        // appears; its list adapter's items give the titles.
        list().showContextMenuForChild(rowView(title));
        ShadowLooper.idleMainLooper();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    public void chooseFromMenu(String title) {
        // Works on the latest dialog, so it must follow longPress.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
            }
        }
    }

    /** Scrolls to the last row, with the loading footer below it (the footer itself can't be selected). */
    public void scrollToEnd() {
        ListView list = list();
        // Example: 20 rows with one header and one footer give a count of 22, so position 20, the
        // last row, is selected and the footer is laid out below it.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        layout(screen);
    }

    /** Scrolls to the end for the last page, which is short: the footer goes and scrolling on asks for nothing more. */
    public void scrollToTheShortLastPage(int rows, BooleanSupplier loading) throws InterruptedException {
        scrollToEnd();
        untilRows(rows);
        // After the short last page the footer is gone.
        assertEquals(0, list().getFooterViewsCount());
        scrollToEnd();
        // The real sleep gives a wrongly started load time to begin, so the following wait on
        // loading would catch it.
        Thread.sleep(300);
        until(() -> !loading.getAsBoolean());
    }

    /** A finger dragged over the view by dy pixels (negative: up). */
    public void drag(View view, int dy) {
        layout(screen);
        long t = SystemClock.uptimeMillis();
        // The finger starts at (300, 500). Ten moves 10 ms apart cover dy in even steps; dy = -400
        // moves 40 px a step up to y = 100, then lifts at 110 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 500, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300, 500 + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 300, 500 + dy, 0));
        layout(screen);
    }

    /** A finger's tap on a row of the list on screen; the list decides, as on a device, whether the row takes it. */
    public void touch(View row) {
        // The row's left and top are relative to the list, so the centre is already in the
        // coordinates the list's events need.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of looper time lets the click that the list posts after the finger lifts actually
        // run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The last row on screen: the loading footer once the list is scrolled to its end. */
    public View lastRow() {
        // This is the footer only when the list is scrolled to its end.
        return list().getChildAt(list().getChildCount() - 1);
    }

    public void clickMenu(int id) {
        // Uses the shadow of screen, so it works on the main activity or on one it opened.
        shadowOf(screen).clickMenuItem(id);
    }

    public Intent nextStarted() {
        // Takes the oldest intent started since the last call, or null if none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    public static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    public String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
