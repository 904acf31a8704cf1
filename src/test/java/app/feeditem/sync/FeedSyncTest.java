package app.feeditem.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.feeditem.sync.parser.AtomParser;
import app.feeditem.sync.parser.FeedParser;
import app.feeditem.sync.parser.ParseResult;
import app.feeditem.sync.parser.RdfParser;
import app.feeditem.sync.parser.RssParser;
import stubs.feeds.FeedServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationContext.class)
public class FeedSyncTest {
    private static final String BASE = "http://localhost:18080/";

    @BeforeClass
    public static void startServer() throws Exception {
        FeedServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        FeedServer.stop();
    }

    private static ParseResult parse(FeedParser parser, String name) {
        Feed feed = new Feed();
        feed.setLink(BASE + name);
        return parser.parse(feed);
    }

    /** Waits for the running syncs, then delivers what they posted to the main thread. */
    public static void awaitSync(ApplicationContext app) throws InterruptedException {
        for (int i = 0; i < 200 && app.getSyncCount() > 0; i++)
            Thread.sleep(50);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void parsersReadTheirFormatAndFailOnOthers() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        List<FeedItem> rss = parse(new RssParser(app), "podcast.rss").getFeed().getFeedItems();
        assertEquals(3, rss.size());
        FeedItem episode = rss.get(1);
        assertEquals("Episode 2", episode.getTitle());
        assertEquals(BASE + "episode/2", episode.getLink());
        assertEquals(1704067200000L + 2 * 3600000L, episode.getPubDate().getTime());
        assertEquals("Episode 2 talk.", episode.getSummary());
        assertEquals(BASE + "img/episode.png", episode.getImageLink());
        assertEquals(BASE + "media/episode2.mp3", episode.getEnclosureLink());
        assertEquals(Long.valueOf(65536), episode.getEnclosureLength());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        assertEquals(Integer.valueOf(20 * 60 + 5), episode.getEnclosureDuration());

        List<FeedItem> atom = parse(new AtomParser(app), "blog.atom").getFeed().getFeedItems();
        assertEquals("<p>First post</p>", atom.get(0).getSummary());
        assertEquals(BASE + "blog/1", atom.get(0).getLink());
        assertEquals(BASE + "media/talk.mp3", atom.get(0).getEnclosureLink());
        assertEquals(1706779800000L, atom.get(0).getPubDate().getTime());
        assertEquals(1706864400000L, atom.get(1).getPubDate().getTime());
        assertEquals("More words", atom.get(1).getSummary());

        List<FeedItem> rdf = parse(new RdfParser(app), "notes.rdf").getFeed().getFeedItems();
        assertEquals(2, rdf.size());
        assertEquals("Note two", rdf.get(1).getTitle());
        assertEquals(BASE + "notes/2", rdf.get(1).getLink());
        assertEquals(1709380800000L, rdf.get(1).getPubDate().getTime());

        for (FeedParser parser : new FeedParser[]{new RssParser(app), new AtomParser(app), new RdfParser(app)})
            assertEquals(ParseResult.Status.Failed, parse(parser, "index.html").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "blog.atom").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(app), "notes.rdf").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(app), "missing.rdf").getStatus());
    }

    @Test
    public void syncTwiceStoresEachItemOnceAndBroadcasts() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(true);
        awaitSync(app);
        assertEquals(75 + 3 + 2 + 2, app.database.getAllItems(1000, 0).size());
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().equals(app.feedUpdateAction));

        // The second sync reads unchanged feeds; stored again, the same items are not added twice.
        Feed news = app.database.getFeeds().get(0);
        assertEquals(ParseResult.Status.NoChange, new RssParser(app).parse(news).getStatus());
        app.syncManager.syncModule(1L, true);
        awaitSync(app);
        news.setContentHash(null);
        new RssParser(app).parse(news);
        for (FeedItem item : news.getFeedItems())
            app.syncManager.saveItem(news, item);
        assertEquals(0, app.syncManager.saveItems(news.getFeedItems(), false));
        assertEquals(82, app.database.getAllItems(1000, 0).size());
    }
}
