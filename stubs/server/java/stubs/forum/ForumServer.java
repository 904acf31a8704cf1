// Stand-in for the forum's XML-RPC server: in-memory forums, topics, users, subscriptions and conversations from forum.json.
package stubs.forum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import stubs.StubServers;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every method takes the user name and password first ("" and "" for a guest) and answers a struct
 * with "result" (true or false) and, on failure, "message". Methods (after those two):
 * forum.signIn(), forum.getConfig(), forum.getUserInfo(), forum.getForums(), forum.getSubscribedForums(),
 * forum.getTopics(forumId, page, size, mode ""|"TOP"|"ANN"), forum.getSubscribedTopics() (all),
 * forum.getParticipatedTopics(user, page, size), forum.getUnreadTopics(page, size),
 * forum.getTimelineTopics(page, size), forum.searchTopics(query, page, size),
 * forum.getUserTopics(user, "started"|"replied") (all), forum.subscribeTopic(topicId),
 * forum.unsubscribeTopic(topicId), forum.newTopic(forumId, subject, body),
 * forum.getConversations(page, size), forum.newConversation(recipients[], subject, body).
 * Lists come newest activity first; "user" is a user name or id, "" meaning the signed-in user.
 */
public class ForumServer {
    static class Data {
        boolean guestSearch;
        List<User> users = new ArrayList<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Message> conversations = new ArrayList<>();
    }

    static class User {
        String id, name, displayName, password, avatar = "";
        Set<String> topics = new HashSet<>(), forums = new HashSet<>(), read = new HashSet<>();
    }

    static class Forum {
        String id, name, parent, url;
        boolean category;
        /** When set, only these users may read the forum. */
        List<String> members;
    }

    static class Post {
        String author, body = "";
        Date time;
    }

    static class Topic extends Post {
        String id, forum, title, mode = "";
        boolean deleted, closed;
        int views;
        List<Post> replies = new ArrayList<>();

        Date lastTime() {
            return replies.isEmpty() ? time : replies.get(replies.size() - 1).time;
        }
    }

    static class Message extends Post {
        String id, title;
        List<String> to = new ArrayList<>();
    }

    private static WebServer webServer;
    private static Data data;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : StubServers.FORUM_PORT);
        System.out.println("Forum stand-in at http://localhost:" + webServer.getPort() + "/RPC2");
    }

    /** Starts on the port with the data of forum.json, fresh. */
    public static synchronized void start(int port) throws Exception {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        try (InputStreamReader reader = new InputStreamReader(ForumServer.class.getResourceAsStream("forum.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        webServer = new WebServer(port);
        webServer.getXmlRpcServer().setHandlerMapping(name -> request -> answer(name, request));
        webServer.start();
    }

    public static synchronized void stop() {
        webServer.shutdown();
    }

    private static synchronized Object answer(String method, XmlRpcRequest request) {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        User user = null;
        if (!"".equals(p[0])) {
            user = findUser((String) p[0]);
            if (user == null || !user.password.equals(p[1])) {
                return fail("Wrong user name or password.");
            }
        }
        boolean needsUser = method.matches("forum\\.(signIn|getSubscribed.*|getUnreadTopics|subscribeTopic|unsubscribeTopic|new.*|getConversations)");
        if (needsUser && user == null) {
            return fail("Please sign in first.");
        }
        final User me = user;
        switch (method) {
            case "forum.signIn":
            case "forum.getUserInfo":
                return me == null ? ok("user_id", "", "username", "") : ok("user_id", me.id, "username", me.name, "display_name", me.displayName, "icon_url", me.avatar);
            case "forum.getConfig":
                return ok("guest_search", data.guestSearch, "read_status", true, "permissions", true);
            case "forum.getForums":
                return ok("forums", data.forums.stream().map(f -> forum(f, me)).collect(Collectors.toList()));
            case "forum.getSubscribedForums":
                return ok("forums", data.forums.stream().filter(f -> me.forums.contains(f.id)).map(f -> forum(f, me)).collect(Collectors.toList()));
            case "forum.getTopics": {
                Forum forum = findForum((String) p[2]);
                if (forum == null || !canRead(forum, me)) {
                    return fail("You have no access to this forum.");
                }
                return topics(t -> t.forum.equals(forum.id) && t.mode.equals(p[5]), me, (int) p[3], (int) p[4]);
            }
            case "forum.getSubscribedTopics":
                return topics(t -> me.topics.contains(t.id), me, 0, Integer.MAX_VALUE);
            case "forum.getParticipatedTopics": {
                User who = "".equals(p[2]) ? me : findUser((String) p[2]);
                if (who == null) {
                    return fail("No such user.");
                }
                return topics(t -> !t.deleted && (startedBy(t, who) || repliedBy(t, who)), me, (int) p[3], (int) p[4]);
            }
            case "forum.getUnreadTopics":
                return topics(t -> !t.deleted && !me.read.contains(t.id), me, (int) p[2], (int) p[3]);
            case "forum.getTimelineTopics":
                return topics(t -> !t.deleted, me, (int) p[2], (int) p[3]);
            case "forum.searchTopics": {
                if (me == null && !data.guestSearch) {
                    return fail("Please sign in to search.");
                }
                String query = ((String) p[2]).toLowerCase(Locale.ROOT);
                return topics(t -> !t.deleted && (t.title + " " + t.body).toLowerCase(Locale.ROOT).contains(query), me, (int) p[3], (int) p[4]);
            }
            case "forum.getUserTopics": {
                User who = "".equals(p[2]) ? me : findUser((String) p[2]);
                if (who == null) {
                    return fail("No such user: " + p[2]);
                }
                boolean started = "started".equals(p[3]);
                return topics(t -> !t.deleted && (started ? startedBy(t, who) : repliedBy(t, who)), me, 0, Integer.MAX_VALUE);
            }
            case "forum.subscribeTopic":
            case "forum.unsubscribeTopic":
                if (findTopic((String) p[2]) == null) {
                    return fail("No such topic.");
                }
                if (method.equals("forum.subscribeTopic")) {
                    me.topics.add((String) p[2]);
                } else {
                    me.topics.remove(p[2]);
                }
                return ok();
            case "forum.newTopic": {
                Forum forum = findForum((String) p[2]);
                if (forum == null || forum.category || forum.url != null || !canRead(forum, me)) {
                    return fail("You cannot post in this forum.");
                }
                Topic topic = new Topic();
                topic.id = String.valueOf(data.topics.stream().mapToInt(t -> Integer.parseInt(t.id)).max().orElse(0) + 1);
                topic.forum = forum.id;
                topic.title = (String) p[3];
                topic.body = (String) p[4];
                topic.author = me.name;
                topic.time = new Date();
                data.topics.add(topic);
                me.read.add(topic.id);
                return ok("topic_id", topic.id);
            }
            case "forum.getConversations": {
                List<Message> mine = data.conversations.stream()
                        .filter(m -> m.author.equals(me.name) || m.to.contains(me.name))
                        .sorted(Comparator.comparing((Message m) -> m.time).reversed())
                        .collect(Collectors.toList());
                List<Object> page = new ArrayList<>();
                for (Message m : page(mine, (int) p[2], (int) p[3])) {
                    Map<String, Object> participants = new HashMap<>();
                    for (String name : m.to) {
                        participants.put(findUser(name).id, participant(findUser(name)));
                    }
                    participants.put(findUser(m.author).id, participant(findUser(m.author)));
                    page.add(struct("id", m.id, "title", m.title, "author_id", findUser(m.author).id, "last_post_date", m.time, "participants", participants));
                }
                return ok("conversations", page, "total", mine.size());
            }
            case "forum.newConversation": {
                Message message = new Message();
                for (Object name : (Object[]) p[2]) {
                    if (findUser((String) name) == null) {
                        return fail("No such user: " + name);
                    }
                    message.to.add(findUser((String) name).name);
                }
                message.id = String.valueOf(data.conversations.size() + 1);
                message.author = me.name;
                message.title = (String) p[3];
                message.body = (String) p[4];
                message.time = new Date();
                data.conversations.add(message);
                return ok("conversation_id", message.id);
            }
            default:
                return fail("Unknown method " + method);
        }
    }

    private static User findUser(String nameOrId) {
        return data.users.stream().filter(u -> u.name.equals(nameOrId) || u.id.equals(nameOrId)).findFirst().orElse(null);
    }

    private static Forum findForum(String id) {
        return data.forums.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    private static Topic findTopic(String id) {
        return data.topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    private static boolean canRead(Forum forum, User user) {
        return forum.members == null || (user != null && forum.members.contains(user.name));
    }

    private static boolean startedBy(Topic topic, User user) {
        return topic.author.equals(user.name);
    }

    private static boolean repliedBy(Topic topic, User user) {
        return topic.replies.stream().anyMatch(r -> r.author.equals(user.name));
    }

    /** The matching topics the user may read, newest activity first, one page of them. */
    private static Map<String, Object> topics(Predicate<Topic> filter, User user, int page, int size) {
        List<Topic> found = data.topics.stream()
                .filter(t -> canRead(findForum(t.forum), user) && filter.test(t))
                .sorted(Comparator.comparing(Topic::lastTime).reversed())
                .collect(Collectors.toList());
        List<Object> structs = new ArrayList<>();
        for (Topic t : page(found, page, size)) {
            User author = findUser(t.author);
            Map<String, Object> s = struct("topic_id", t.id, "forum_id", t.forum, "title", t.title,
                    "short_content", t.body.length() > 100 ? t.body.substring(0, 100) : t.body,
                    "author_name", author.name, "author_login_name", author.name, "author_display_name", author.displayName,
                    "avatar_url", author.avatar, "post_time", t.time, "reply_count", t.replies.size(), "view_count", t.views,
                    "is_sticky", t.mode.equals("TOP"), "is_announcement", t.mode.equals("ANN"), "is_closed", t.closed,
                    "is_deleted", t.deleted, "is_approved", true,
                    "has_new_post", user != null && !user.read.contains(t.id),
                    "is_subscribed", user != null && user.topics.contains(t.id));
            if (!t.replies.isEmpty()) {
                s.put("last_reply_time", t.lastTime());
            }
            structs.add(s);
        }
        return ok("topics", structs, "total", found.size());
    }

    private static Map<String, Object> forum(Forum f, User user) {
        Map<String, Object> s = struct("id", f.id, "name", f.name, "parent_id", f.parent, "is_category", f.category,
                "accessible", canRead(f, user),
                "has_new_post", user != null && data.topics.stream().anyMatch(t -> t.forum.equals(f.id) && !t.deleted && !user.read.contains(t.id)));
        if (f.url != null) {
            s.put("url", f.url);
        }
        return s;
    }

    private static Map<String, Object> participant(User user) {
        return struct("username", user.name.getBytes(StandardCharsets.UTF_8), "icon_url", user.avatar);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        long from = Math.min((long) page * size, list.size());
        return list.subList((int) from, (int) Math.min(from + size, list.size()));
    }

    private static Map<String, Object> struct(Object... pairs) {
        Map<String, Object> s = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            s.put((String) pairs[i], pairs[i + 1]);
        }
        return s;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> s = struct(pairs);
        s.put("result", true);
        return s;
    }

    private static Map<String, Object> fail(String message) {
        return struct("result", false, "message", message);
    }
}
