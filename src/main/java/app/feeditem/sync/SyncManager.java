/*
 * Syncs feeds on one background thread, one request at a time in the order requested. Each sync
 * walks every feed in the database and parses those of the chosen module with the parser for its
 * type. For each parsed feed it stamps and inserts the items, then updates the feed's hash.
 * running goes up when a sync is queued and down when it ends. The update broadcast goes out after
 * that, once per sync rather than once per feed.
 */
package app.feeditem.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feeditem.sync.parser.AtomParser;
import app.feeditem.sync.parser.FeedParser;
import app.feeditem.sync.parser.ParseResult;
import app.feeditem.sync.parser.RdfParser;
import app.feeditem.sync.parser.RssParser;

/** Fetches the subscribed feeds in the background, stores their new items and tells the screens. */
public class SyncManager {
    /** Syncs started and not yet finished. */
    public final AtomicInteger running = new AtomicInteger();

    private final ApplicationContext appContext;
    /**
     * A single thread, so syncs never overlap and a later request waits behind earlier ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    /** Syncs the feeds of one module (all modules when null); then, if notify, sends feedUpdateAction. */
    private void sync(Long moduleId, boolean notify) {
        // Counted before queuing, so a sync still waiting already counts as running.
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    // moduleId is a Long, so equals compares values; null selects every feed.
                    if (moduleId == null || moduleId.equals(feed.getModuleId()))
                        syncFeed(feed);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                // Lowered before the broadcast, so receivers already see this sync as finished.
                running.decrementAndGet();
            }
            // Sent even when the sync ended with an exception.
            if (notify)
                sendUpdate();
        });
    }

    private void syncFeed(Feed feed) {
        FeedParser parser;
        // RSS is the fallback for every type other than ATOM and RDF.
        switch (feed.getFeedType()) {
            case ATOM:
                parser = new AtomParser(appContext);
                break;
            case RDF:
                parser = new RdfParser(appContext);
                break;
            default:
                parser = new RssParser(appContext);
                break;
        }
        ParseResult result = parser.parse(feed);
        // A failed parse leaves the feed's stored items and hash untouched.
        if (result.getStatus() != ParseResult.Status.Success)
            return;
        for (FeedItem item : feed.getFeedItems())
            saveItem(feed, item);
        // notify is false here, so one broadcast follows the whole sync instead of one per feed.
        saveItems(feed.getFeedItems(), false);
        // The hash is written only after the items are inserted.
        appContext.database.setFeedHash(feed);
    }

    /** Makes a parsed item ready to store under the feed: its feed, and a date when it had none. */
    public void saveItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getPubDate() == null)
            item.setPubDate(new Date());
    }

    /** Stores the items not stored before; if notify, sends feedUpdateAction. */
    public int saveItems(List<FeedItem> items, boolean notify) {
        // The returned count is what insertItems reports.
        int count = appContext.database.insertItems(items);
        if (notify)
            sendUpdate();
        return count;
    }

    private void sendUpdate() {
        // setPackage limits delivery to receivers in this app's own package.
        appContext.sendBroadcast(new Intent(appContext.feedUpdateAction).setPackage(appContext.getPackageName()));
    }
}
