/*
 * Pairs a module id with its condition; MetadataCache.getQueryItems matches on ModuleId.
 */
package com.appyet.metadata;

/** The SQL of a FeedQuery module: a WHERE condition over the feed items. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
