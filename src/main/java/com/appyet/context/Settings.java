/*
 * hideRead and sortBy are cached in fields because every FeedDatabase item query reads them, while
 * the other getters read SharedPreferences on each call. Each setter updates the field and writes
 * with apply, which changes the in-memory preferences at once and saves to disk in the background.
 * The asset's default applies only while a key has never been written.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

/** The user's settings, kept in SharedPreferences, with the settings asset's defaults. */
public class Settings {
    private final SharedPreferences prefs;
    private final MetadataSetting defaults;
    private boolean hideRead;
    private int sortBy;

    public Settings(ApplicationContext appContext) {
        prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        defaults = appContext.metadata.MetadataSetting;
        load();
    }

    /**
     * Re-reads the two cached values; writes by other code to the same preferences are not seen in
     * them until this runs.
     */
    public void load() {
        hideRead = prefs.getBoolean("HideRead", defaults.HideRead);
        sortBy = prefs.getInt("SortBy", defaults.SortBy);
    }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** 0 newest first, 1 oldest first. */
    public int getSortBy() { return sortBy; }

    /**
     * FeedDatabase.queryItems treats only 1 as oldest first; any other value sorts newest first.
     */
    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
        prefs.edit().putInt("SortBy", sortBy).apply();
    }

    public String getDefaultLayout() { return prefs.getString("DefaultLayout", defaults.DefaultLayout); }

    public boolean isMarkReadOnStar() { return prefs.getBoolean("MarkReadOnStar", defaults.MarkReadOnStar); }

    public boolean isConfirmDelete() { return prefs.getBoolean("ConfirmDelete", defaults.ConfirmDelete); }

    public int getSearchMode() { return prefs.getInt("SearchMode", defaults.SearchMode); }
}
