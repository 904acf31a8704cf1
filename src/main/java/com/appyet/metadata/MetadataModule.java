/*
 * Holds one module entry as public fields that Gson fills; Url and JsonData matter only for the
 * module types their comments name.
 */
package com.appyet.metadata;

/** A module of the app: Type is Feed, Media, FeedGroup, FeedQuery or Forum. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    /** The forum's XML-RPC address, for a Forum module. */
    public String Url;
    public String Layout;
    /** For a FeedGroup module: {"FeedGuids": [...]}, the feeds it groups. */
    public String JsonData;
}
