/*
 * Names the eight topic lists a topic screen can show, from browsing a forum to search results.
 */
package app.core.constant.types;

/** Which topic list ForumTopicFragment shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
