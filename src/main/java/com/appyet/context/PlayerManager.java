/*
 * Wraps an ExoDownLoadManger and addresses each download by its feed item's id as a decimal
 * string, so item 42 is download "42"; it also shows and hides the player bar given to attachBar.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** The media player's controls; for now the downloads of feed items' media. */
public class PlayerManager {
    /**
     * Any non-zero stop reason keeps a download stopped; resumeDownload sets STOP_REASON_NONE (0)
     * to let it run again.
     */
    private static final int STOP_REASON_PAUSED = 1;

    private final ExoDownLoadManger downloads;
    /** The bar under the list (MainActivity's bottom_sheet_frame). */
    private View bar;

    public PlayerManager(ApplicationContext appContext) {
        downloads = new ExoDownLoadManger(appContext);
    }

    public void deleteDownload(FeedItem item) {
        downloads.downloadManager.removeDownload(item.getFeedItemId().toString());
    }

    public void pauseDownload(FeedItem item) {
        downloads.downloadManager.setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        downloads.downloadManager.setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void attachBar(View bar) {
        // hide and show use this view, so attachBar must be called before either.
        this.bar = bar;
    }

    public void hide() {
        bar.setVisibility(View.GONE);
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }
}
