package app.feeditem.sync.parser;

import com.appyet.context.ApplicationContext;

/** Atom: &lt;feed&gt; with &lt;entry&gt; elements. */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext appContext) {
        super("http://www.w3.org/2005/Atom", "feed", "entry");
    }
}
