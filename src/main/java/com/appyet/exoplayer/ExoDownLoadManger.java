/*
 * Builds the download stack once. A standalone database, a never-evicting cache under
 * files/downloads, an HTTP data source and a two-thread executor feed one DownloadManager, which
 * is then resumed and wrapped in a DownloadTracker. The constructor stores itself in a static
 * field, so getSingle returns null until the constructor has run and the latest instance after
 * that. Constructing a second instance opens another SimpleCache on the same folder, which
 * ExoPlayer allows for only one cache at a time.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one media download manager: ExoPlayer's DownloadManager over a cache in the files dir. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    /** Creates the manager the app uses from then on; call on the main thread. */
    public ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never drops content on its own, so downloaded files stay until their
        // downloads are removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // Downloads run on any network (the default asks for one the platform reports as connected).
        downloadManager.setRequirements(new Requirements(0));
        // A new DownloadManager starts paused.
        downloadManager.resumeDownloads();
        // The tracker is created after resuming, so its initial read of the index sees the manager
        // already running.
        downloadTracker = new DownloadTracker(downloadManager);
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
