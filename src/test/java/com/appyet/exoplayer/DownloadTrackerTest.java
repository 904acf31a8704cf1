package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.feeds.FeedServer;

/** Media downloads of feed items from the stand-in feed server (a 64 KB file sent in slices). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationContext.class)
public class DownloadTrackerTest {
    private ApplicationContext app;
    private DownloadTracker tracker;
    private final FeedItem item = new FeedItem();

    @BeforeClass
    public static void startServer() throws Exception {
        FeedServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        FeedServer.stop();
    }

    @Before
    public void startDownload() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        item.setFeedItemId(42L);
        item.setEnclosureLink("http://localhost:18080/media/episode1.mp3");
        tracker.download(null, item.getFeedItemId().toString(), "Episode 1", item.getMediaUrl(), "mp4", null);
    }

    /** Waits (up to 10 s) until the tracker reports the state; -1 waits for the download to go. */
    private Download await(int state) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Download download = tracker.getDownload(item.getMediaUrl());
            if (download == null ? state == -1 : download.state == state)
                return download;
            Thread.sleep(25);
        }
        throw new AssertionError("state " + state + " not reached");
    }

    @Test
    public void downloadCompletesAndItsItemIsListed() throws Exception {
        Download done = await(Download.STATE_COMPLETED);
        assertEquals(100f, done.getPercentDownloaded(), 0.01f);
        assertEquals(65536, done.getBytesDownloaded());
        assertEquals(1, tracker.getDownloads().size());
        assertEquals("42", tracker.getDownloads().values().iterator().next().request.id);
    }

    @Test
    public void pausedDownloadResumesToCompleted() throws Exception {
        await(Download.STATE_DOWNLOADING);
        app.playerManager.pauseDownload(item);
        assertTrue(await(Download.STATE_STOPPED).getPercentDownloaded() < 100f);
        app.playerManager.resumeDownload(item);
        await(Download.STATE_COMPLETED);
    }

    @Test
    public void deletedDownloadLeavesTheTracker() throws Exception {
        await(Download.STATE_COMPLETED);
        app.playerManager.deleteDownload(item);
        assertNull(await(-1));
        assertTrue(tracker.getDownloads().isEmpty());
    }
}
