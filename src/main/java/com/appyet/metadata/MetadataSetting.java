/*
 * Holds the app-wide settings section; fields with initialisers keep those values when the JSON
 * omits them, and the others default to false or 0.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAllowPodcastDownload = true;
    /** Defaults of the user's settings. */
    public boolean HideRead;
    /** 0 newest first, 1 oldest first. */
    public int SortBy;
    /**
     * Defaults to "LIST" when the asset gives no layout.
     */
    public String DefaultLayout = "LIST";
    public boolean MarkReadOnStar;
    public boolean ConfirmDelete = true;
    /** 1 search in the menu, 2 search field in the app bar. */
    public int SearchMode = 1;
}
