/*
 * Describes one node of a module's forum tree; parentId links it to its parent, and the flags mark
 * grouping, outside links, protection, access and new posts.
 */
package app.core.data.forum;

/** A forum of the tree; a category only groups forums, a forum with a url is a link. */
public class ForumData {
    public String id;
    public String name;
    public String parentId;
    public String url;
    public String logoUrl;
    public boolean isCategory;
    public boolean isProtected;
    /** False when the forum's access rules shut the current user out. */
    public boolean accessible;
    public boolean hasNewPost;
}
