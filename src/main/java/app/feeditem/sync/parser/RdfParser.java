package app.feeditem.sync.parser;

import com.appyet.context.ApplicationContext;

/** RSS 1.0: &lt;rdf:RDF&gt; with &lt;item&gt; elements. */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext appContext) {
        super("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF", "item");
    }
}
