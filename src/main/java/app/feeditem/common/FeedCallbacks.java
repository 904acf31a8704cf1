/*
 * Lets a screen be told when feed syncing has finished.
 */
package app.feeditem.common;

/** A screen told that a sync it waited for has ended. */
public interface FeedCallbacks {
    void onFeedCallback();
}
