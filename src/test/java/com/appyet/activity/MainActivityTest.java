/*
 * Builds MainActivity through Robolectric and checks that the navigation drawer's menu shows
 * exactly thirteen titles, in order, from All items to Timeline.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import com.donate.funds.search.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void drawerListsTheModulesOfTheSettingsAsset() {
        // setup() takes the activity through create, start and resume, so the drawer menu exists
        // before it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        // Only top-level items are read, and the list comparison fails on any extra, missing or
        // reordered title.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("All items", "Downloads", "News", "Podcasts", "Blogs", "Highlights", "Starred", "Forum",
                "Inbox", "Subscribed", "Unread", "Participated", "Timeline"), titles);
    }
}
