/*
 * Receives the intent of every feed update broadcast.
 */
package app.feeditem.receiver;

import android.content.Intent;

/** Told of each feed update broadcast. */
public interface FeedReceiverListener {
    void onFeedBroadcast(Intent intent);
}
