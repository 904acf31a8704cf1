package com.appyet.context;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** The media player's controls; for now the downloads of feed items' media. */
public class PlayerManager {
    private static final int STOP_REASON_PAUSED = 1;

    private final ExoDownLoadManger downloads;
    /** The activity whose bar under the list hide() and show() act on; MainActivity sets itself. */
    public MainActivity mainActivity;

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

    public void hide() {
        mainActivity.hideBottomBar(null);
    }

    public void show() {
        mainActivity.showBottomBar(null);
    }
}
