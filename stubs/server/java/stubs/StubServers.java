// Starts the stand-ins for the app's outside servers: the feeds' web server (port 18080) and the forum server (port 18081).
package stubs;

import stubs.feeds.FeedServer;
import stubs.forum.ForumServer;

public class StubServers {
    public static final int FEED_PORT = 18080;
    public static final int FORUM_PORT = 18081;

    public static void start() throws Exception {
        FeedServer.start(FEED_PORT);
        ForumServer.start(FORUM_PORT);
    }

    public static void stop() {
        FeedServer.stop();
        ForumServer.stop();
    }

    /** From the command line: mvn -q test-compile exec:java@stubs (stops with Ctrl-C). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Feeds on http://localhost:" + FEED_PORT + "/, forum on http://localhost:" + FORUM_PORT + "/RPC2");
        Thread.currentThread().join();
    }
}
