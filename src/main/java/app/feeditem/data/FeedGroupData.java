/*
 * Maps a feed group's JSON onto a list of feed Guids; Gson reads the list from the key FeedGuids.
 */
package app.feeditem.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The JsonData of a FeedGroup module: the Guids of the feeds it groups. */
public class FeedGroupData {
    @SerializedName("FeedGuids")
    public List<String> feeds;
}
