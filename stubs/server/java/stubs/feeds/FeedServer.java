// Stand-in for the feeds' web servers: serves the sample feeds and their media files over HTTP on localhost.
package stubs.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import stubs.StubServers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files of resources feeds/. In a file, "<!--repeat N-->...<!--end-->" is written N
 * times with {n} the copy's number (1..N) and {date} an RFC 822 date n hours after 2024-01-01;
 * {port} is the server's port. /media/NAME.mp3 is a 64 KB file of fixed bytes, sent in 16 slices
 * 0.1 s apart, so a download lasts long enough to be paused on a busy machine.
 */
public class FeedServer {
    private static final Pattern REPEAT = Pattern.compile("<!--repeat (\\d+)-->(.*?)<!--end-->", Pattern.DOTALL);
    private static final byte[] MEDIA = new byte[64 * 1024];
    private static HttpServer server;

    static {
        for (int i = 0; i < MEDIA.length; i++)
            MEDIA[i] = (byte) (i * 31 + i / 256);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : StubServers.FEED_PORT);
        System.out.println("Feed server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static synchronized void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
    }

    /** For a test class: the server runs on port 18080 while the class's tests run. */
    public static ExternalResource rule() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start(StubServers.FEED_PORT);
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/media/") && path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, MEDIA.length);
                for (int i = 0; i < MEDIA.length; i += 4096) {
                    out.write(MEDIA, i, 4096);
                    out.flush();
                    Thread.sleep(100);
                }
                return;
            }
            InputStream in = FeedServer.class.getResourceAsStream("/feeds" + path);
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (path.endsWith(".png")) {
                byte[] image = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                out.write(image);
                return;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{port}", String.valueOf(server.getAddress().getPort()));
            byte[] body = expand(text).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String expand(String text) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        long base = 1704067200000L;
        Matcher m = REPEAT.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            StringBuilder copies = new StringBuilder();
            for (int n = 1; n <= Integer.parseInt(m.group(1)); n++)
                copies.append(m.group(2).replace("{n}", String.valueOf(n))
                        .replace("{date}", rfc822.format(new Date(base + n * 3600000L))));
            m.appendReplacement(out, Matcher.quoteReplacement(copies.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
