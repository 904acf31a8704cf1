/*
 * Lists the kinds of feed item lists, from all items to downloads and previews.
 */
package app.feeditem.core.model;

/** What a feed item list shows. */
public enum FeedDisplayType {
    All, Module, Media, FeedGroup, FeedQuery, Search, Download, Preview
}
