/*
 * Lets one list hold both forums and topics by adding a row type and forum name to the topic
 * fields.
 */
package app.core.data.forum;

/** A row of a topic list: a forum (type, forumId, forumName, hasNewPost) or a topic. */
public class ForumItem extends TopicData {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumName;
}
