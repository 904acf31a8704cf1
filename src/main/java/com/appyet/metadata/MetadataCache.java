/*
 * Holds the feed list and two id lookups that callers fill and read directly, plus one method.
 * That method finds a FeedQuery module's SQL in the settings asset and runs it through the app
 * database.
 */
package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The stored feeds and their settings-asset entries, as the last list reload found them. */
public class MetadataCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> feedMetadata = new Hashtable<>();

    private final ApplicationContext appContext;

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The items a FeedQuery module's SQL (from the settings asset) selects. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        // A linear scan where the first entry with a matching ModuleId wins; for example, module 7
        // with entries for 3 and 7 runs the second query with no arguments and the given limit and
        // offset.
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls)
            if (module.getModuleId() != null && sql.ModuleId == module.getModuleId())
                return appContext.database.queryItems(sql.Query, new String[0], limit, offset);
        // When nothing matches, including a module whose id is null, this returns a new empty
        // list, never null.
        return new ArrayList<>();
    }
}
