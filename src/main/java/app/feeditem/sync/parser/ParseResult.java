package app.feeditem.sync.parser;

import com.appyet.data.Feed;

/** What a parser made of a feed's link: the feed with its items, or why there are none. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }
    public Feed getFeed() { return feed; }
}
