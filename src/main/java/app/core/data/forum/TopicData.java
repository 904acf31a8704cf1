/*
 * Carries one topic as the server lists it: author names, dates, counts, status flags, and the
 * moderation actions the current user may take. When a list is read, each public field is filled
 * from the struct key that is its name in snake case. Renaming a field therefore changes which key
 * fills it.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the server lists it. */
public class TopicData {
    public String forumId;
    public String topicId;
    public String title;
    public String shortContent;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public String avatarUrl;
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isApproved;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canBan;
    public boolean canApprove;
    public boolean canRename;
}
