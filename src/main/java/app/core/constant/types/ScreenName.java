/*
 * Holds constant screen names used to track which screen is shown.
 */
package app.core.constant.types;

/** Screen names given to analytics.trackScreen. */
public class ScreenName {
    public static final String FeedArticleView = "FeedArticleView";
}
