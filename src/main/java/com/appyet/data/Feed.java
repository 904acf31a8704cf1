/*
 * Plain holder for one feed: feedId comes from the Feed table's autoincrement key and moduleId
 * ties the feed to a Module row. FeedDatabase.getFeeds fills every field but imageLink and
 * feedItems, and readItems gives items a Feed with only its id set when the metadata cache lacks
 * that feed.
 */
package com.appyet.data;

import java.util.List;

/** A subscribed feed, as stored; a parse fills its items and the hash of the content it read. */
public class Feed {
    /**
     * Stored in the FeedType column as the constant's name and rebuilt by getFeeds with valueOf,
     * so any other stored text throws IllegalArgumentException.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    private String contentHash;
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getContentHash() { return contentHash; }
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
