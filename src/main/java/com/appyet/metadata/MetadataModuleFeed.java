/*
 * Describes one feed of a module; IsAllowDelete stays true when the JSON omits it.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    /** RSS, ATOM or RDF. */
    public String FeedType;
    public boolean IsAllowDelete = true;
}
