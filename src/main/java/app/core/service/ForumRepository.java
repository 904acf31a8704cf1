/*
 * Talks to each forum module's XML-RPC server and keeps what it learns on that module's
 * ForumModule object. There is one such object per id, created on first use from the settings
 * metadata. Every public method goes through getModule, which also records the module as current.
 * request puts the user name and password before the method's own arguments. fetch turns a false
 * result into an IOException, while signIn, action, userTopics and getConversations return the
 * result and message to the caller. list maps the returned struct arrays onto data classes by
 * field name.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;

/**
 * The forum modules' data, read over XML-RPC from each module's address in the settings asset.
 * Every call sends the signed-in user's name and password first ("" for a guest); the server
 * answers a struct whose "result" says whether it worked and whose "message" says why not.
 * The forum tree is also stored on the device. authorize and isAuthorized speak for the module of
 * the latest call that names one.
 */
public class ForumRepository {
    /**
     * A read whose failure goes back to the caller: success and message come from the server's
     * "result" and "message", and data may hold nothing on failure.
     */
    public static class ListResult<T> {
        public boolean success;
        public T data;
        public String message;

        public ListResult(boolean success, T data, String message) {
            this.success = success;
            this.data = data;
            this.message = message;
        }
    }

    /**
     * The outcome of a sign-in or a change on the server, with the server's message.
     */
    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    private final ApplicationContext appContext;
    /**
     * Holds each module's forum tree as JSON under the key forums_ followed by the module id.
     */
    private final SharedPreferences store;
    /**
     * One ForumModule per id for the repository's lifetime; everything cached about a module lives
     * on that object.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * Reassigned on every getModule call, including the calls made inside getForum, signIn and
     * every list or action method.
     */
    private ForumModule current;

    public ForumRepository(ApplicationContext appContext) {
        this.appContext = appContext;
        this.store = appContext.getSharedPreferences("forum_data", Context.MODE_PRIVATE);
    }

    /** The module of the settings asset with this Id, created on first use. */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.id = moduleId;
            // The loop does not stop at a match, so when several entries share the Id the last
            // one's name and url win; when none match, the module is still cached with a null name
            // and url.
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (m.Id == moduleId) {
                    module.name = m.Name;
                    module.url = m.Url;
                }
            }
            modules.put(moduleId, module);
        }
        current = module;
        return module;
    }

    /**
     * A linear scan of the loaded tree; it returns null when the tree is not loaded or no forum
     * has this id. It calls equals on each forum's id, so every loaded forum needs a non-null id.
     */
    public ForumData getForum(long moduleId, String forumId) {
        List<ForumData> forums = getModule(moduleId).forums;
        if (forums != null) {
            for (ForumData forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Makes the module the one authorize and isAuthorized speak for. */
    public void initModule(long moduleId) {
        getModule(moduleId);
    }

    public boolean isAuthorized() {
        return current != null && current.authorized;
    }

    /** Signs in with a saved user name and password; without a user name the module stays a guest. */
    public void authorize(String user, String password) throws IOException, XmlRpcException {
        // Needs a prior getModule or initModule call to set current. The flag is set before
        // signing in, so the module counts as authorized even when signIn fails or throws, and
        // getConversations then does not try again.
        current.authorized = true;
        if (!TextUtils.isEmpty(user)) {
            signIn(current.id, user, password);
        }
    }

    /**
     * Sends the given credentials rather than the module's stored ones. Only on success are they
     * kept on the module, with the whole answer as userInfo and the subscription caches dropped
     * because they were fetched under the earlier sign-in.
     */
    public ActionResult signIn(long moduleId, String user, String password) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        HashMap<String, Object> answer = request(module, user, password, "forum.signIn");
        if (ok(answer)) {
            module.userName = user;
            module.password = password;
            module.userInfo = answer;
            module.subscribedTopics = null;
            module.subscribedForums = null;
        }
        return new ActionResult(ok(answer), (String) answer.get("message"));
    }

    /**
     * The whole answer struct becomes config, so the feature flags are its top-level keys, beside
     * "result" and "message"; a failed answer throws and leaves the old config.
     */
    public void loadConfig(long moduleId) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        module.config = fetch(module, "forum.getConfig");
    }

    public void loadUserInfo(long moduleId) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        module.userInfo = fetch(module, "forum.getUserInfo");
    }

    /** The stored tree when there is one, else the server's, which is then stored. */
    public void loadForums(long moduleId) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        String stored = store.getString("forums_" + moduleId, null);
        if (stored != null) {
            // The anonymous TypeToken subclass keeps the ArrayList<ForumData> element type, so
            // Gson builds ForumData objects rather than maps.
            module.forums = new Gson().fromJson(stored, new TypeToken<ArrayList<ForumData>>() {}.getType());
        } else {
            module.forums = list(fetch(module, "forum.getForums").get("forums"), ForumData.class);
            // The tree is stored only after a successful fetch, because fetch throws on a false
            // result.
            store.edit().putString("forums_" + moduleId, new Gson().toJson(module.forums)).apply();
        }
    }

    public void clearStoredData(long moduleId) {
        // Removes only the stored JSON; the in-memory module.forums stays until clearCache.
        store.edit().remove("forums_" + moduleId).apply();
    }

    /** Drops what was loaded from the server; the sign-in stays. */
    public void clearCache(long moduleId) {
        // Leaves the stored JSON, so the next loadForums reads the tree back from preferences
        // instead of the server.
        ForumModule module = getModule(moduleId);
        module.forums = null;
        module.config = null;
        module.userInfo = null;
        module.subscribedForums = null;
        module.subscribedTopics = null;
    }

    /** mode "" lists the forum's plain topics, "TOP" its stickies and "ANN" its announcements. */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws IOException, XmlRpcException {
        return topics(moduleId, "forum.getTopics", forumId, page, pageSize, mode);
    }

    /**
     * The first call fetches the whole list, and later pages slice it; pages count from 0.
     */
    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        if (module.subscribedTopics == null) {
            module.subscribedTopics = list(fetch(module, "forum.getSubscribedTopics").get("topics"), TopicData.class);
        }
        // With 45 topics and pageSize 20: page 2 gives from 40 and to 45, five topics; page 3
        // gives from 45 and to 45, an empty list.
        int from = Math.min(page * pageSize, module.subscribedTopics.size());
        int to = Math.min(from + pageSize, module.subscribedTopics.size());
        // A copy, so callers can change the page without changing the cache.
        return new ArrayList<>(module.subscribedTopics.subList(from, to));
    }

    public void clearSubscribedTopics(long moduleId) {
        getModule(moduleId).subscribedTopics = null;
    }

    /** Also loads the forum tree when it is not loaded: a subscribed forum is opened through it. */
    public void syncSubscribedForums(long moduleId) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        // Always refetches and replaces the previous list; a failed fetch throws and keeps the old
        // one.
        module.subscribedForums = list(fetch(module, "forum.getSubscribedForums").get("forums"), ForumData.class);
        if (module.forums == null) {
            loadForums(moduleId);
        }
    }

    public List<ForumData> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run, and again after clearCache or a successful
        // sign-in.
        return getModule(moduleId).subscribedForums;
    }

    /** Topics the user started or replied to; no user name means the signed-in user. */
    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws IOException, XmlRpcException {
        // The user goes before page and pageSize in the server's arguments.
        return topics(moduleId, "forum.getParticipatedTopics", who(userName, userId), page, pageSize);
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws IOException, XmlRpcException {
        return topics(moduleId, "forum.getUnreadTopics", page, pageSize);
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) throws IOException, XmlRpcException {
        return topics(moduleId, "forum.getTimelineTopics", page, pageSize);
    }

    public ListResult<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) throws IOException, XmlRpcException {
        // Unlike the paged lists, a server failure comes back in the ListResult with null data
        // instead of as an exception.
        return userTopics(moduleId, who(userName, userId), "started");
    }

    public ListResult<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws IOException, XmlRpcException {
        return userTopics(moduleId, who(userName, userId), "replied");
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws IOException, XmlRpcException {
        // The query is sent before page and pageSize.
        return topics(moduleId, "forum.searchTopics", query, page, pageSize);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws IOException, XmlRpcException {
        return action(moduleId, "forum.subscribeTopic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws IOException, XmlRpcException {
        return action(moduleId, "forum.unsubscribeTopic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws IOException, XmlRpcException {
        return action(moduleId, "forum.newTopic", forumId, subject, body);
    }

    public ActionResult newConversation(long moduleId, List<String> recipients, String subject, String body) throws IOException, XmlRpcException {
        // recipients becomes an Object array, which the XML-RPC library sends as an array value.
        return action(moduleId, "forum.newConversation", recipients.toArray(), subject, body);
    }

    /** Signs in with the saved user first when the module has not been authorized yet: the inbox may be the first screen opened. */
    public ListResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        // getModule on the line above has just made this module current, which authorize needs.
        // With no saved user name, authorize leaves the module a guest, and the call goes out with
        // empty credentials.
        if (!module.authorized) {
            authorize(appContext.forumAuth.getPrimaryPermission(module), appContext.forumAuth.getSecondaryPermission(module));
        }
        HashMap<String, Object> answer = call(module, "forum.getConversations", page, pageSize);
        ConversationList box = new ConversationList();
        if (ok(answer)) {
            // On failure conversations stays null, but the box is still returned.
            box.conversations = list(answer.get("conversations"), Conversation.class);
        }
        return new ListResult<>(ok(answer), box, (String) answer.get("message"));
    }

    /**
     * The topic's web address on the forum's site, next to the XML-RPC path; for example
     * http://host/RPC2 and topic 7 "Hello world" in forum 2 give http://host/forum/2/topic/7-hello-world.
     */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        // title must be non-null unless the topic is an announcement.
        String site = site(module);
        if (isAnnouncement) {
            // Announcements use neither the forum id nor the title.
            return site + "/announcement/" + topicId;
        }
        // Lower-cased, every run of characters other than a to z and 0 to 9 becomes one hyphen,
        // and hyphens at either end are dropped; "C++ & You!" becomes "c-you".
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return site + "/forum/" + forumId + "/topic/" + topicId + "-" + slug;
    }

    /** The conversation's web address on the forum's site; for example http://host/RPC2 and conversation 3 give http://host/conversation/3. */
    public static String getConversationUrl(ForumModule module, String conversationId) {
        return site(module) + "/conversation/" + conversationId;
    }

    /** The web address of the topic opened in a list (forumSession.selectedItem). */
    public String getSelectedTopicUrl(long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the session's selected item, so that item must
        // be non-null and must be the topic named by topicId.
        ForumItem topic = appContext.forumSession.selectedItem;
        return getTopicUrl(getModule(moduleId), topicId, topic.title, forumId, topic.isAnnouncement);
    }

    /** The forum's site: its XML-RPC address less the last path part. */
    private static String site(ForumModule module) {
        return module.url.substring(0, module.url.lastIndexOf('/'));
    }

    private static String who(String userName, String userId) {
        // The name is used when it is non-empty, otherwise the id, otherwise an empty string; ("",
        // "42") gives "42".
        return !TextUtils.isEmpty(userName) ? userName : userId == null ? "" : userId;
    }

    private List<TopicData> topics(long moduleId, String method, Object... args) throws IOException, XmlRpcException {
        // The extra arguments follow the two credentials in the order given, so each public list
        // method sets the server's parameter order.
        return list(fetch(getModule(moduleId), method, args).get("topics"), TopicData.class);
    }

    private ListResult<List<TopicData>> userTopics(long moduleId, String user, String kind) throws IOException, XmlRpcException {
        HashMap<String, Object> answer = call(getModule(moduleId), "forum.getUserTopics", user, kind);
        // Topics are read only on success, so a failed answer gives null data rather than an
        // exception.
        List<TopicData> topics = ok(answer) ? list(answer.get("topics"), TopicData.class) : null;
        return new ListResult<>(ok(answer), topics, (String) answer.get("message"));
    }

    /** A change on the server; it drops the cached subscriptions, which it may have changed. */
    private ActionResult action(long moduleId, String method, Object... args) throws IOException, XmlRpcException {
        ForumModule module = getModule(moduleId);
        HashMap<String, Object> answer = call(module, method, args);
        if (ok(answer)) {
            // Only subscribedTopics is dropped; subscribedForums stays until syncSubscribedForums
            // or clearCache.
            module.subscribedTopics = null;
        }
        return new ActionResult(ok(answer), (String) answer.get("message"));
    }

    private static boolean ok(HashMap<String, Object> answer) {
        // Only a Boolean true counts; a missing "result" key is a failure.
        return Boolean.TRUE.equals(answer.get("result"));
    }

    /** A call whose failure is an error of the caller's load. */
    private HashMap<String, Object> fetch(ForumModule module, String method, Object... args) throws IOException, XmlRpcException {
        HashMap<String, Object> answer = call(module, method, args);
        if (!ok(answer)) {
            // The exception text joins the method and the server's message, for example
            // "forum.getConfig: " followed by the message.
            throw new IOException(method + ": " + answer.get("message"));
        }
        return answer;
    }

    private HashMap<String, Object> call(ForumModule module, String method, Object... args) throws IOException, XmlRpcException {
        // Uses the module's stored credentials; these are null for a guest and are sent as empty
        // strings.
        return request(module, module.userName, module.password, method, args);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> request(ForumModule module, String user, String password, String method, Object... args) throws IOException, XmlRpcException {
        // A new client and config are built for every request from module.url; a null or malformed
        // url fails here with MalformedURLException, which is an IOException.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(module.url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The credentials fill the first two slots: args (forumId, 0, 20, "") become (user,
        // password, forumId, 0, 20, "").
        Object[] params = new Object[args.length + 2];
        params[0] = user == null ? "" : user;
        params[1] = password == null ? "" : password;
        System.arraycopy(args, 0, params, 2, args.length);
        // Assumes the server answers a struct that the library delivers as a HashMap.
        return (HashMap<String, Object>) client.execute(method, params);
    }

    /** Structs to objects: the struct key of a field is its name in snake case (parentId: parent_id). */
    private static <T> List<T> list(Object array, Class<T> type) throws IOException {
        // Each target class needs a public no-argument constructor; only public fields, inherited
        // ones included, are filled.
        List<T> items = new ArrayList<>();
        try {
            for (Object struct : (Object[]) array) {
                T item = type.getDeclaredConstructor().newInstance();
                for (Field field : type.getFields()) {
                    // isAnnouncement reads the key is_announcement and parentId reads parent_id; a
                    // struct without the key leaves the field at its default.
                    Object value = ((Map<?, ?>) struct).get(field.getName().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT));
                    if (value != null) {
                        // The struct value must match the field's type, such as a Boolean for a
                        // boolean field or a Date for postTime; a mismatch throws
                        // IllegalArgumentException, which this catch does not wrap.
                        field.set(item, value);
                    }
                }
                items.add(item);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as IOException, like other load failures.
            throw new IOException(e);
        }
        return items;
    }
}
