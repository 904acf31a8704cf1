/*
 * Forwards each feed update broadcast to one listener, then checks whether any sync is still
 * running.
 */
package app.feeditem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appyet.context.ApplicationContext;

import app.feeditem.common.FeedCallbacks;

/**
 * Passes the feed update broadcast (appContext.feedUpdateAction) to its listener; a listener that
 * is also a FeedCallbacks is told when no sync is left running.
 */
public class FeedReceiver extends BroadcastReceiver {
    private final FeedReceiverListener listener;

    public FeedReceiver(FeedReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onFeedBroadcast(intent);
        // The count is read after the listener has run; onFeedCallback fires only for a broadcast
        // handled when no sync is queued or running, and any other broadcast reaches
        // onFeedBroadcast alone.
        if (listener instanceof FeedCallbacks && ((ApplicationContext) context.getApplicationContext()).getSyncCount() == 0)
            ((FeedCallbacks) listener).onFeedCallback();
    }
}
