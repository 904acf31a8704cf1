/*
 * Gives the root object that Gson fills; every list and section starts non-null, so a key absent
 * from the JSON leaves an empty list or the default settings.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/** The app's settings, read from the asset metadata.json by Gson. */
public class Metadata {
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public MetadataTheme MetadataTheme = new MetadataTheme();
}
