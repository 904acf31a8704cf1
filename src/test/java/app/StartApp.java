/*
 * Drives the whole app under Robolectric with native graphics, so drawing into a Bitmap gives real
 * pixels. The steps run in one fixed order because each depends on main-thread work the one before
 * it queued: servers up, activity set up, wait for syncs, pump the main looper, open the drawer,
 * lay out, draw, print, servers down.
 */
package app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.donate.funds.search.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubs.StubServers;

/**
 * The app's start on this machine (run: mvn test -Dtest=StartApp): starts the stand-in servers, launches
 * MainActivity as the launcher does, opens the drawer, saves the screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The servers have to be up before setup, because starting the app syncs the feeds against
        // them.
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the main-thread work that setup queued before the wait for syncs begins.
        ShadowLooper.idleMainLooper();
        // The start syncs the feeds in the background; the list fills when the sync's broadcast arrives.
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // Polls at most 100 times at 100 ms, about ten seconds, while getSyncCount reports running
        // syncs; on timeout it carries on without failing.
        for (int i = 0; i < 100 && app.getSyncCount() > 0; i++) {
            Thread.sleep(100);
        }
        // Ten more rounds of idling with real sleeps in between, so that posts and broadcasts sent
        // from the sync threads reach the main thread and the list can fill.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The window is not attached to a real screen here, so the decor view is measured and laid
        // out by hand at exactly the bitmap's 720 by 1280 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png; texts shown:");
        printTexts(root);
        StubServers.stop();
    }

    /**
     * Depth-first walk: an invisible or gone view is skipped along with its whole subtree, a
     * TextView with non-empty text is printed indented by two spaces, and a ViewGroup's children
     * are visited in index order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
