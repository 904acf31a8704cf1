/*
 * Checks the feed store against module 1 after a real sync: paging, sort order, the hide-read
 * filter, delete and undo, the starred query and module clean-up. Before each test, syncNews takes
 * the database from the application instance, syncs module 1 from the feed server that the class
 * rule runs, and waits with FeedSyncTest.awaitSync. The tests then assume all 75 news items are
 * stored. Settings changes go through app.settings, and the store's answers then follow them.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.feeditem.sync.FeedSyncTest;
import stubs.feeds.FeedServer;

/** The store's rules, over the news feed (75 items, News 75 the newest) as a sync stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationContext.class)
public class FeedDatabaseTest {
    private ApplicationContext app;
    private FeedDatabase db;

    @ClassRule
    public static final ExternalResource server = FeedServer.rule();

    @Before
    public void syncNews() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        app.syncManager.syncModule(1L, false);
        FeedSyncTest.awaitSync(app);
    }

    /**
     * Returns module 1's items in the current sort and filter, up to limit rows after skipping
     * offset; news(50, 50) skips the first 50.
     */
    private List<FeedItem> news(long limit, long offset) {
        return db.getModuleItems(1L, limit, offset);
    }

    @Test
    public void pagesFollowSortOrderAndHideRead() {
        List<FeedItem> first = news(50, 0);
        assertEquals(50, first.size());
        assertEquals("News 75", first.get(0).getTitle());
        // With 75 items in pages of 50, the second page holds the last 25, and under the default
        // order it starts at News 25 (75 - 50).
        List<FeedItem> second = news(50, 50);
        assertEquals(25, second.size());
        assertEquals("News 25", second.get(0).getTitle());

        app.settings.setSortBy(1);
        assertEquals("News 1", news(50, 0).get(0).getTitle());

        // Under sort 1 the first item is News 1. It is marked read and the list is read again
        // after settings.load(), so it starts at News 2 and holds 74 of the 75.
        db.setRead(news(1, 0).get(0), true);
        app.settings.setHideRead(true);
        app.settings.load();
        assertEquals("News 2", news(50, 0).get(0).getTitle());
        assertEquals(74, news(100, 0).size());
    }

    @Test
    public void deleteHidesItemsAndUndoRestoresThem() {
        FeedItem one = news(1, 0).get(0);
        db.deleteItem(one, true);
        assertEquals("News 74", news(1, 0).get(0).getTitle());
        db.deleteItem(one, false);
        assertEquals("News 75", news(1, 0).get(0).getTitle());

        List<FeedItem> ten = news(10, 0);
        // The count is 10 both ways: hiding the ten leaves 75 - 10 = 65, and undoing brings back
        // all 75.
        assertEquals(10, db.deleteItemsCount(ten, true));
        assertEquals(65, news(100, 0).size());
        assertEquals(10, db.deleteItemsCount(ten, false));
        assertEquals(75, news(100, 0).size());
    }

    @Test
    public void feedQueryListsStarredAndMarksThemRead() {
        List<FeedItem> items = news(3, 0);
        // Under the default order these are News 75 and News 73, so the starred module at offset 1
        // starts with News 73.
        db.setStar(items.get(0).getFeedItemId(), true);
        db.setStar(items.get(2).getFeedItemId(), true);
        Module starred = db.getModuleById(5L);
        assertEquals(2, app.metadataCache.getQueryItems(starred, 50, 0).size());
        assertEquals("News 73", app.metadataCache.getQueryItems(starred, 50, 1).get(0).getTitle());

        db.markQueryRead(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        List<FeedItem> states = db.getItemStates(items);
        assertTrue(states.get(0).getIsRead());
        assertFalse(states.get(1).getIsRead());
    }

    @Test
    public void unsubscribeRemovesModuleFeedsAndItems() {
        // After cleanUp the module, its feeds and every item are gone; an empty getAllItems shows
        // that module 1 held all the synced items.
        db.setModuleDeleted(1L, false);
        db.cleanUp();
        for (Module m : db.getModules())
            assertFalse(m.getModuleId() == 1L);
        for (Feed f : db.getFeeds())
            assertFalse(f.getModuleId() == 1L);
        assertEquals(0, db.getAllItems(100, 0).size());
        assertEquals(0, news(100, 0).size());
    }
}
