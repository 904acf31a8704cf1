/*
 * Keeps an in-memory map from each download's request URI to its latest Download. The map is first
 * filled from the manager's stored index and then kept current by a listener on every change or
 * removal. getDownload parses its string into a Uri for the lookup, so it must be given the same
 * address that was passed to download. download only enqueues a request; the map gains the entry
 * when the manager reports the change.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/** The downloads by media address, kept up to date from the DownloadManager's events. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Keyed by Uri, so two requests for the same address share one entry, and the later event
     * overwrites the earlier one.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // try-with-resources closes the cursor. A failure while reading is logged, the map keeps
        // what was read so far, and the listener below is still registered.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext())
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
    }

    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the tracker's own map rather than a copy, so it changes as events arrive, and a
        // caller's edits change what getDownload sees.
        return downloads;
    }

    /**
     * Starts a progressive download of the media under the given request id (the item's id). The
     * fragment manager, extension and renderers factory are not needed for a progressive file.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        // The given id becomes the request id. The title is stored as UTF-8 bytes in the request's
        // data, and a null title leaves the data null.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8)).build());
    }
}
