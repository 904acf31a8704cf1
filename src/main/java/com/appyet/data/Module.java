/*
 * Stores one drawer module as a plain bean, with a getter and setter per field and no logic. The
 * layout and JSON payload are kept as raw strings for callers to interpret. moduleId is a Long and
 * may be null; for such a module, MetadataCache.getQueryItems returns an empty list.
 */
package com.appyet.data;

/** A module of the drawer, as stored: a feed list, media, a feed group, a feed query or a forum. */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
