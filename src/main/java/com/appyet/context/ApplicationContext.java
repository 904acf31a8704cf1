package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.data.FeedDatabase;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.core.service.ForumAuth;
import app.core.service.ForumRepository;
import app.core.service.ForumSession;
import app.core.util.ErrorLogger;
import app.feeditem.sync.SyncManager;

/** The application: reads the settings asset and holds every manager the screens use. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;
    public FeedDatabase database;
    public MetadataCache metadataCache;
    public Settings settings;
    public SyncManager syncManager;
    public PlayerManager playerManager;
    /** The broadcast a finished sync sends. */
    public String feedUpdateAction;
    public ForumRepository forumManager;
    public ForumAuth forumAuth;
    public ForumSession forumSession;

    @Override
    public void onCreate() {
        super.onCreate();
        metadata = loadMetadata();
        themeManager = new ThemeManager(this);
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        settings = new Settings(this);
        metadataCache = new MetadataCache(this);
        database = new FeedDatabase(this);
        syncManager = new SyncManager(this);
        playerManager = new PlayerManager(this);
        forumManager = new ForumRepository(this);
        forumAuth = new ForumAuth(this);
        forumSession = new ForumSession();
    }

    private Metadata loadMetadata() {
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return new Metadata();
        }
    }

    /** How many syncs are running. */
    public int getSyncCount() {
        return syncManager.running.get();
    }

    /** Opens an address in the browser. */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
