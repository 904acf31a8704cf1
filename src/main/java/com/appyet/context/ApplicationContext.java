/*
 * Built once per process, onCreate creates every shared manager and stores it in a public field
 * that activities reach by casting getApplicationContext(). The order matters: metadata is loaded
 * first because ThemeManager, Settings and FeedDatabase read appContext.metadata, and Settings
 * exists before any FeedDatabase query reads its sort and hide-read values. startActivity is
 * overridden so screens can start activities from this context.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedDatabase;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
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
    public ForumRepository forumManager;
    public ForumAuth forumAuth;
    public ForumSession forumSession;
    public FeedDatabase database;
    public MetadataCache metadataCache;
    public Settings settings;
    public SyncManager syncManager;
    public PlayerManager playerManager;
    /** The broadcast a finished sync sends. */
    public String feedUpdateAction;
    // For the feed lists: modules, screen names, shared row views, no placeholders if set, the item playing.
    public ModuleManager moduleManager;
    public Analytics analytics;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean skipPlaceholders;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // If the asset is missing or is not valid JSON, the error is logged and an empty Metadata
        // is used, so start-up goes on.
        metadata = loadMetadata();
        themeManager = new ThemeManager(this);
        forumManager = new ForumRepository(this);
        forumAuth = new ForumAuth(this);
        forumSession = new ForumSession();
        // Derived from the package name, so with package a.b the action is a.b.FEED_UPDATE.
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        // The Settings constructor reads metadata.MetadataSetting at once, so it must come after
        // loadMetadata.
        settings = new Settings(this);
        metadataCache = new MetadataCache(this);
        database = new FeedDatabase(this);
        syncManager = new SyncManager(this);
        playerManager = new PlayerManager(this);
        moduleManager = new ModuleManager(this);
        analytics = new Analytics();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // Java-only image pipeline: its native parts are Android builds.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build());
    }

    private Metadata loadMetadata() {
        // Gson maps JSON keys onto Metadata's fields by name; try-with-resources closes the reader
        // on both paths.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return new Metadata();
        }
    }

    /** How many syncs are running. */
    public int getSyncCount() {
        // A snapshot of SyncManager.running; it can change as soon as it is read.
        return syncManager.running.get();
    }

    /** Frees what can be made again: the shared row views and the decoded images. */
    public void clearMemory() {
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The screens start others through the application rather than an activity, which takes a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Android refuses an activity start from a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK, so every start through here gets it; the flag is added to the
        // caller's own intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** Opens an address in the browser. */
    public void openUrl(String url) {
        // Uri.parse does not check the address; if no app handles it, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
