/*
 * Holds one feed entry: its parsed fields behind plain getters and setters, the enclosure that
 * playback and downloads use, and the per-user state (read, star, deleted, play position). The
 * public fields DownloadState, PercentDownloaded, isPlaying and playState are written directly by
 * whoever shows the row, and they are never stored or compared here. compare and applyChange cover
 * the same four stored fields, so a caller can first test whether another copy differs and then
 * copy those fields across. A stored field added to one of the two methods and not the other would
 * make them disagree.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An item of a feed, as parsed and stored, with the download and play state of its row. */
public class FeedItem {
    /**
     * None is the only value; flag starts there and only setFlag changes it, and nothing here
     * reads it back.
     */
    public enum FlagEnum { None }

    /** The ExoPlayer download state shown on the row; -1 when no download is tracked. */
    public int DownloadState = -1;
    /**
     * These three row fields start at Java's defaults (0, false, 0) and, like DownloadState, are
     * neither compared nor copied by compare or applyChange.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String title;
    private String link;
    private Date pubDate;
    private String summary;
    private String imageLink;
    private String enclosureLink;
    private Long enclosureLength;
    private String enclosureType;
    /** Seconds. */
    private Integer enclosureDuration;
    /**
     * The position is an Integer, so null is a distinct state from 0.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** True when the stored state (read, star, deleted, play position) equals the other item's. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Reads the other item's fields directly, so a null other throws NullPointerException.
        // Objects.equals treats two null positions as equal but null against 0 as different: two
        // unread, unstarred, undeleted items with positions null and 0 compare false.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Copies the stored state of the other item into this one. */
    public void applyChange(FeedItem other) {
        // Only these four fields are overwritten; title, links, enclosure data and the public row
        // state of this item stay as they were.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }

    /** The address the media player and the downloads use. */
    public String getMediaUrl() { return enclosureLink; }

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }
}
