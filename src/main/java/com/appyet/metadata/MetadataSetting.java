package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAllowPodcastDownload = true;
}
