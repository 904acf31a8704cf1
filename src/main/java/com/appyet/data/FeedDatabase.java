/*
 * Keeps the app's content in one SQLite file: Module rows seeded from the metadata asset, Feed
 * rows for subscribed feeds, and FeedItem rows added by insertItems. Deleting is a flag: IsDeleted
 * on a module hides its feeds' items through LIVE_FEEDS, IsDeleted on an item hides that item, and
 * cleanUp later removes rows for good. Every list goes through queryItems or countItems, which
 * share liveItems so counts match lists, and rows become FeedItem objects in readItems, which
 * reuses Feed objects from appContext.metadataCache.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feeditem.data.FeedGroupData;

/**
 * The SQLite store of modules, feeds and feed items, filled from the settings asset on first start.
 * Item lists leave out deleted items and the items of deleted modules, and follow the hide-read
 * and sort settings.
 */
public class FeedDatabase extends SQLiteOpenHelper {
    /**
     * The ids of feeds whose module is not flagged deleted; liveItems, getFeeds and cleanUp all
     * test FeedId against it, so flagging a module hides its items without touching their rows.
     */
    private static final String LIVE_FEEDS =
            "SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsDeleted = 0)";
    /** The condition for the items of one module, its id bound to the ?. */
    public static final String MODULE_ITEMS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";

    private final ApplicationContext appContext;

    public FeedDatabase(ApplicationContext appContext) {
        // SQLiteOpenHelper compares this version, 1, with the one stored in the file to choose
        // between onCreate and onUpgrade, so a schema change needs a higher number.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, FeedType TEXT, ContentHash TEXT)");
        // UNIQUE (FeedId, Link) is what lets insertItems skip items already stored; SQLite treats
        // NULLs as distinct in a unique index, so items without a link are never seen as
        // duplicates.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT,"
                + " Link TEXT, PubDate INTEGER, Summary TEXT, ImageLink TEXT, EnclosureLink TEXT, EnclosureLength INTEGER,"
                + " EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0,"
                + " UNIQUE (FeedId, Link))");
        for (MetadataModule mm : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", mm.Id);
            v.put("Guid", mm.Guid);
            v.put("Name", mm.Name);
            v.put("Type", mm.Type);
            v.put("Layout", mm.Layout);
            v.put("JsonData", mm.JsonData);
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", mf.ModuleId);
            v.put("Guid", mf.Guid);
            v.put("Title", mf.Title);
            v.put("Link", mf.Link);
            v.put("FeedType", mf.FeedType);
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- item lists ----

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        // The module id goes in as text and fills the single ? of MODULE_ITEMS.
        return queryItems(MODULE_ITEMS, new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    /**
     * One ? per feed guid, bound in the order of data.feeds.
     */
    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        return queryItems(feedGroupItems(data), data.feeds.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // A null condition and no arguments, so only LIMIT and OFFSET are bound.
        return queryItems(null, new String[0], limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is wrapped in % and bound, e.g. "cat" becomes "%cat%" and matches any title or
        // summary containing it; SQLite's LIKE ignores case for ASCII letters, and a % or _ in the
        // term acts as a wildcard.
        String like = "%" + term + "%";
        return queryItems("(Title LIKE ? OR Summary LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** The items matching the given SQL condition whose ids are among the downloads. */
    public List<FeedItem> getDownloadedItems(String where, List<Long> downloadIds, long limit, long offset) {
        // Each id becomes one bound argument, so three downloads give FeedItemId IN (?,?,?). where
        // is raw SQL and must hold no ? of its own, since no arguments are passed for it.
        String[] args = new String[downloadIds.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = String.valueOf(downloadIds.get(i));
        return queryItems("(" + where + ") AND FeedItemId IN (" + marks(args.length) + ")", args, limit, offset);
    }

    /**
     * The live items matching a condition (given SQL with ? bound to args, or null for all), in the
     * sort order of the settings, without read items when they are hidden.
     */
    public List<FeedItem> queryItems(String where, String[] args, long limit, long offset) {
        // Only sortBy 1 gives oldest first. FeedItemId breaks ties between equal dates, so the
        // order is fixed and paging by offset neither repeats nor skips items; SQLite sorts NULL
        // dates first when ascending and last when descending.
        String sql = "SELECT * " + liveItems(where)
                + (appContext.settings.getSortBy() == 1 ? " ORDER BY PubDate ASC, FeedItemId ASC" : " ORDER BY PubDate DESC, FeedItemId DESC")
                + " LIMIT ? OFFSET ?";
        // The caller's arguments come first because their ? marks precede LIMIT ? OFFSET ? in the
        // SQL; for searchItems the array is like, like, limit, offset.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return readItems(getReadableDatabase().rawQuery(sql, all));
    }

    /** How many items queryItems would list with no limit. */
    public long countItems(String where, String[] args) {
        // Uses the same liveItems clause, so it follows the hide-read setting too; args must match
        // the ? marks in where, with nothing for limit or offset.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) " + liveItems(where), args);
    }

    private String liveItems(String where) {
        // The deleted and hide-read filters live here so lists and counts cannot disagree; where
        // is wrapped in parentheses so an OR inside it cannot escape the AND.
        StringBuilder sql = new StringBuilder("FROM FeedItem WHERE IsDeleted = 0 AND FeedId IN (" + LIVE_FEEDS + ")");
        if (appContext.settings.isHideRead())
            sql.append(" AND IsRead = 0");
        if (where != null)
            sql.append(" AND (").append(where).append(")");
        return sql.toString();
    }

    /** The stored state of the given items (nulls skipped), one entry per item still stored. */
    public List<FeedItem> getItemStates(List<FeedItem> items) {
        // Ids are queried 500 at a time to keep each statement's bound arguments under SQLite's
        // variable limit, e.g. 1200 ids make chunks of 500, 500 and 200. No deleted or hide-read
        // filter applies, and results come in the database's order, not the input's.
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items)
            if (item != null && item.getFeedItemId() != null)
                ids.add(String.valueOf(item.getFeedItemId()));
        List<FeedItem> states = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            states.addAll(readItems(getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId IN ("
                    + marks(chunk.size()) + ")", chunk.toArray(new String[0]))));
        }
        return states;
    }

    /**
     * Closes the cursor in finally, also when getColumnIndexOrThrow throws for a missing column.
     * Each item's Feed is the cached instance when metadataCache.feedsById has one, so items of
     * one feed share it.
     */
    private List<FeedItem> readItems(Cursor c) {
        List<FeedItem> items = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                long feedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                // feedsById may not be built yet; then every item gets a Feed carrying only its
                // id.
                Feed feed = appContext.metadataCache.feedsById == null ? null : appContext.metadataCache.feedsById.get(feedId);
                if (feed == null) {
                    feed = new Feed();
                    feed.setFeedId(feedId);
                }
                item.setFeed(feed);
                item.setTitle(string(c, "Title"));
                item.setLink(string(c, "Link"));
                // PubDate holds epoch milliseconds, as insertItems stores getTime().
                Long pubDate = number(c, "PubDate");
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setSummary(string(c, "Summary"));
                item.setImageLink(string(c, "ImageLink"));
                item.setEnclosureLink(string(c, "EnclosureLink"));
                item.setEnclosureLength(number(c, "EnclosureLength"));
                item.setEnclosureType(string(c, "EnclosureType"));
                Long duration = number(c, "EnclosureDuration");
                item.setEnclosureDuration(duration == null ? null : duration.intValue());
                Long position = number(c, "EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                // These columns are NOT NULL with default 0, so number never returns null for
                // them.
                item.setIsRead(number(c, "IsRead") == 1);
                item.setIsStar(number(c, "IsStar") == 1);
                item.setIsDeleted(number(c, "IsDeleted") == 1);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Cursor.getLong gives 0 for SQL NULL, so isNull is checked first to keep an absent value
     * apart from zero.
     */
    private static Long number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    /** The condition for the items of a FeedGroup module's feeds, their guids bound to the ?s. */
    private static String feedGroupItems(FeedGroupData data) {
        // Feeds are matched by Guid, not by id; two guids give Guid IN (?,?).
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(data.feeds.size()) + "))";
    }

    private static String marks(int count) {
        // For 3 it returns ?,?,? and for 0 an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    // ---- item state ----

    public void setRead(FeedItem item, boolean read) {
        // Unlike deleteItem, this changes only the row, not the item object.
        update("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void setStar(long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setPlayPosition(long feedItemId, int position) {
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /**
     * Returns the rows changed: 1 for a stored id and 0 otherwise, since FeedItemId is the key.
     */
    private int update(String column, int value, long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** True marks the item deleted, false restores it (the undo). */
    public void deleteItem(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
        // The object is updated too, so the caller's copy matches the row.
        item.setIsDeleted(deleted);
    }

    /** As deleteItem for each item; returns how many rows changed. */
    public int deleteItemsCount(List<FeedItem> items, boolean deleted) {
        // update calls getWritableDatabase, which hands back this same database, so each update
        // joins the transaction and all commit or none do. The count includes only items whose id
        // is stored.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                count += update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
                item.setIsDeleted(deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks read every item of the module (of its grouped feeds for a FeedGroup module). */
    public void markModuleRead(Long moduleId) {
        Module module = getModuleById(moduleId);
        // A FeedGroup module's JsonData names its grouped feeds by guid; other modules match their
        // own feeds by ModuleId. markRead applies no live filter, so deleted items and items of
        // flagged modules are marked as well.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            markRead(feedGroupItems(data), data.feeds.toArray(new String[0]));
        } else {
            markRead(MODULE_ITEMS, new String[]{String.valueOf(moduleId)});
        }
    }

    /** Marks read the items a FeedQuery module's SQL condition selects (serves mark-all-read). */
    public void markQueryRead(String query) {
        // No arguments are passed, so query must be SQL without ? marks.
        markRead(query, null);
    }

    /** Marks read the listed items, nulls skipped (serves mark-all-read). */
    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // One transaction for all the updates, so they commit together.
        try {
            for (FeedItem item : items)
                if (item != null && item.getFeedItemId() != null)
                    update("IsRead", 1, item.getFeedItemId());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void markRead(String where, String[] args) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        // A null where marks every row in FeedItem.
        getWritableDatabase().update("FeedItem", v, where, args);
    }

    // ---- modules and feeds ----

    /** Unsubscribes a module: it leaves the lists; unless keepItems, its items are marked deleted. */
    public void setModuleDeleted(Long moduleId, boolean keepItems) {
        // The module row stays, flagged, so LIVE_FEEDS drops its feeds from every list even with
        // keepItems. The same values, IsDeleted 1, are written to both tables.
        String[] args = {String.valueOf(moduleId)};
        ContentValues v = new ContentValues();
        v.put("IsDeleted", 1);
        getWritableDatabase().update("Module", v, "ModuleId = ?", args);
        if (!keepItems)
            getWritableDatabase().update("FeedItem", v, MODULE_ITEMS, args);
    }

    /** Removes the deleted items of unsubscribed modules and the items of no stored feed. */
    public void cleanUp() {
        // Items flagged under a live module stay, so deleteItem's undo still works; items of a
        // flagged module that keepItems left unflagged stay too.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE (IsDeleted = 1 AND FeedId NOT IN (" + LIVE_FEEDS
                + ")) OR FeedId NOT IN (SELECT FeedId FROM Feed)");
    }

    public List<Module> getModules() {
        // Flagged modules are left out here, though getModuleById still finds them.
        return readModules(getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsDeleted = 0 ORDER BY ModuleId", null));
    }

    public Module getModuleById(Long moduleId) {
        List<Module> modules = readModules(getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)}));
        // null when no row has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> readModules(Cursor c) {
        List<Module> modules = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(number(c, "ModuleId"));
                m.setGuid(string(c, "Guid"));
                m.setName(string(c, "Name"));
                m.setType(string(c, "Type"));
                m.setLayout(string(c, "Layout"));
                m.setJsonData(string(c, "JsonData"));
                modules.add(m);
            }
        } finally {
            c.close();
        }
        return modules;
    }

    /** The feeds of the modules that are not deleted. */
    public List<Feed> getFeeds() {
        // Only feeds of unflagged modules; ContentHash is null until setFeedHash writes one.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed WHERE FeedId IN (" + LIVE_FEEDS + ") ORDER BY FeedId", null);
        List<Feed> feeds = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(number(c, "FeedId"));
                f.setModuleId(number(c, "ModuleId"));
                f.setGuid(string(c, "Guid"));
                f.setTitle(string(c, "Title"));
                f.setLink(string(c, "Link"));
                f.setFeedType(Feed.FeedTypeEnum.valueOf(string(c, "FeedType")));
                f.setContentHash(string(c, "ContentHash"));
                feeds.add(f);
            }
        } finally {
            c.close();
        }
        return feeds;
    }

    /** Keeps the hash of the content last read from the feed. */
    public void setFeedHash(Feed feed) {
        ContentValues v = new ContentValues();
        // Writes only the hash, to the row found by feed id; a null hash is stored as NULL.
        v.put("ContentHash", feed.getContentHash());
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Stores the items not stored before (same feed and link); returns how many were new. */
    public int insertItems(List<FeedItem> items) {
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 for an item whose feed and link
        // are already stored, and that row's read, star, deleted and position state stays as it
        // was. E.g. 10 parsed items of which 7 are stored return 3. A flagged-deleted item is not
        // added again, since its row remains.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues v = new ContentValues();
                v.put("FeedId", item.getFeed().getFeedId());
                v.put("Title", item.getTitle());
                v.put("Link", item.getLink());
                v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                v.put("Summary", item.getSummary());
                v.put("ImageLink", item.getImageLink());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureLength", item.getEnclosureLength());
                v.put("EnclosureType", item.getEnclosureType());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                if (db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
