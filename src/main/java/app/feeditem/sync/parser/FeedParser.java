package app.feeditem.sync.parser;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link and reads its items. The three formats share the item fields; a subclass
 * names its root element (with namespace) and item element.
 */
public abstract class FeedParser {
    private final String rootNamespace;
    private final String rootName;
    private final String itemName;

    protected FeedParser(String rootNamespace, String rootName, String itemName) {
        this.rootNamespace = rootNamespace;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    /**
     * Success with the feed's items; NoChange when the content hashes as the feed's last read;
     * Failed when the link cannot be read or is not this format.
     */
    public ParseResult parse(Feed feed) {
        try {
            byte[] body = fetch(feed.getLink());
            String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(body)).toString(16);
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new ByteArrayInputStream(body), null);
            p.nextTag();
            if (!rootName.equals(p.getName()) || !rootNamespace.equals(p.getNamespace()))
                return new ParseResult(ParseResult.Status.Failed, feed);
            if (hash.equals(feed.getContentHash()))
                return new ParseResult(ParseResult.Status.NoChange, feed);
            List<FeedItem> items = new ArrayList<>();
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && itemName.equals(p.getName()))
                    items.add(readItem(p));
            }
            feed.setFeedItems(items);
            feed.setContentHash(hash);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception e) {
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    private static byte[] fetch(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the item element the parser stands on, up to its end tag. */
    private FeedItem readItem(XmlPullParser p) throws Exception {
        FeedItem item = new FeedItem();
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
            if (p.getEventType() != XmlPullParser.START_TAG)
                continue;
            String href = p.getAttributeValue(null, "href");
            String url = p.getAttributeValue(null, "url");
            switch (p.getName()) {
                case "title":
                    item.setTitle(text(p));
                    break;
                case "link":
                    if (href == null)
                        item.setLink(text(p));
                    else if ("enclosure".equals(p.getAttributeValue(null, "rel")))
                        readEnclosure(p, item, href);
                    else if (item.getLink() == null)
                        item.setLink(href);
                    break;
                case "enclosure":
                    readEnclosure(p, item, url);
                    break;
                case "pubDate":
                    item.setPubDate(date(text(p), "EEE, dd MMM yyyy HH:mm:ss Z"));
                    break;
                case "updated":
                case "published":
                case "date":
                    if (item.getPubDate() == null)
                        item.setPubDate(date(text(p), "yyyy-MM-dd'T'HH:mm:ssXXX"));
                    break;
                case "description":
                case "summary":
                case "content":
                case "encoded":
                    String summary = text(p);
                    if (item.getSummary() == null && !summary.isEmpty())
                        item.setSummary(summary);
                    break;
                case "thumbnail":
                case "image":
                    if (item.getImageLink() == null)
                        item.setImageLink(url != null ? url : href);
                    break;
                case "duration":
                    item.setEnclosureDuration(seconds(text(p)));
                    break;
                default:
                    break;
            }
        }
        return item;
    }

    private static void readEnclosure(XmlPullParser p, FeedItem item, String link) {
        String type = p.getAttributeValue(null, "type");
        if (type != null && type.startsWith("image/")) {
            if (item.getImageLink() == null)
                item.setImageLink(link);
            return;
        }
        item.setEnclosureLink(link);
        item.setEnclosureType(type);
        String length = p.getAttributeValue(null, "length");
        if (length != null && !length.isEmpty())
            item.setEnclosureLength(Long.parseLong(length.trim()));
    }

    /** The element's text, nested markup included as text; the parser ends on its end tag. */
    private static String text(XmlPullParser p) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
            if (p.getEventType() == XmlPullParser.TEXT)
                text.append(p.getText());
        }
        return text.toString().trim();
    }

    private static Date date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** "SS", "MM:SS" or "HH:MM:SS" as seconds. */
    private static Integer seconds(String text) {
        int seconds = 0;
        for (String part : text.split(":"))
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        return seconds;
    }
}
