/*
 * Holds one forum module's state in memory: its address, the data loaded from its server, and the
 * sign-in sent with each call. The feature checks read the config map and stay false until config
 * is loaded. Each check is true only when its key holds Boolean.TRUE.
 */
package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

/** A forum module of the app: its server address, what was loaded from it and who is signed in. */
public class ForumModule {
    public long id;
    public String name;
    /** The forum's XML-RPC address. */
    public String url;
    public List<ForumData> forums;
    /** The server's config struct; null until loaded. */
    public HashMap<String, Object> config;
    /** The server's struct for the user (or the guest); null until loaded. */
    public HashMap<String, Object> userInfo;
    public List<ForumData> subscribedForums;
    /** All subscribed topics, fetched once and paged locally until cleared. */
    public List<TopicData> subscribedTopics;
    /** The signed-in user's name and password; null for a guest. */
    public String userName;
    public String password;
    /** Set once authorize ran, as a guest or a user. */
    public boolean authorized;

    /**
     * Only the user name is checked; a guest keeps a null userName until a sign-in succeeds.
     */
    public boolean isSignedIn() {
        return userName != null;
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    /** Forum access rules apply: some forums are closed to some users. */
    public boolean hasPermissions() {
        return flag("permissions");
    }

    public boolean supportsReadStatus() {
        return flag("read_status");
    }

    /**
     * Only a Boolean true counts: a null config, a missing key, or another value such as the
     * string "true" all give false.
     */
    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
