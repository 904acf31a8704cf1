package app.feeditem.sync.parser;

import com.appyet.context.ApplicationContext;

/** RSS 2.0: &lt;rss&gt; with &lt;item&gt; elements. */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext appContext) {
        super("", "rss", "item");
    }
}
