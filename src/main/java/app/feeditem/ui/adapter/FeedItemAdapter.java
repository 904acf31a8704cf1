package app.feeditem.ui.adapter;

import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.donate.funds.search.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The rows of a feed item list. The list starts with a null (the header row, view type -2) and may
 * hold null placeholders: the one at firstPlaceholderPosition is type -1, later ones type 0. These
 * three take a whole row of the grid and show as gaps. An item's type is its row layout, so the
 * app-wide view pool never hands a row of one layout to a list of another; an item takes one cell.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_FIRST_PLACEHOLDER = -1;
    public static final int TYPE_PLACEHOLDER = 0;

    /** What the rows show besides title, feed, date, image and state (MainActivity.getListOptions): a summary line on tablets. */
    public static class ListOptions {
        public boolean showSummary;
    }

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayout;
    private final int spacing;
    private final boolean squareImages;
    private final boolean edgeToEdge;
    private final ListOptions listOptions;
    private final int firstPlaceholderPosition;
    private int headerHeight;
    private boolean active = true;

    /**
     * itemLayout is the row; thumbLayout (the row for several thumbnails), module, modulesById and
     * layout are not needed here: items carry one image and the feeds give their names. spacing is
     * the margin around a cell, except in edge-to-edge lists; grids get square images.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int thumbLayout, int spacing, boolean squareImages,
                           boolean edgeToEdge, String layout, ListOptions listOptions, int firstPlaceholderPosition) {
        this.appContext = appContext;
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.spacing = spacing;
        this.squareImages = squareImages;
        this.edgeToEdge = edgeToEdge;
        this.listOptions = listOptions;
        this.firstPlaceholderPosition = firstPlaceholderPosition;
        setItems(items);
    }

    /** A list that is missing is the leading null alone. */
    private void setItems(List<FeedItem> items) {
        if (items == null) {
            items = new ArrayList<>();
            items.add(null);
        }
        this.items = items;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /** The item at an adapter position; null for the header, a placeholder or a position out of the list. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void replaceItems(List<FeedItem> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /** The header row's height: the list gives its app bar's, so that the first row starts below the bar. */
    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    /** Images load only while the list is active (its screen resumed); rows bound meanwhile get theirs after. */
    public void setActive(boolean active) {
        boolean resumed = active && !this.active;
        this.active = active;
        if (resumed)
            notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) != null)
            return itemLayout;
        if (position == 0)
            return TYPE_HEADER;
        return position == firstPlaceholderPosition ? TYPE_FIRST_PLACEHOLDER : TYPE_PLACEHOLDER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != itemLayout) {
            View gap = new View(parent.getContext());
            gap.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == TYPE_HEADER ? headerHeight : 2 * spacing));
            return new ViewHolder(gap);
        }
        View row = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        if (!edgeToEdge)
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
        else
            ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).bottomMargin = 1;
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // A header from the shared pool may come from a list under another bar.
            if (position == 0)
                holder.itemView.getLayoutParams().height = headerHeight;
            return;
        }
        Resources res = appContext.getResources();
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;

        holder.title.setText(item.getTitle());
        holder.title.setTextColor(res.getColor(item.getIsRead() ? R.color.feeditem_title_read : R.color.feeditem_title));
        holder.unread.setVisibility(item.getIsRead() ? View.GONE : View.VISIBLE);
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        holder.feed.setText(feed != null ? feed.getTitle() : null);
        holder.date.setText(item.getPubDate() == null ? null : DateUtils.formatDateTime(appContext, item.getPubDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME));
        boolean summary = listOptions.showSummary && item.getSummary() != null;
        holder.summary.setVisibility(summary ? View.VISIBLE : View.GONE);
        if (summary)
            holder.summary.setText(HtmlCompat.fromHtml(item.getSummary(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());

        String status = item.getEnclosureLink() == null ? null : mediaStatus(item, res);
        holder.status.setText(status);
        holder.status.setVisibility(status == null ? View.GONE : View.VISIBLE);
        holder.status.setCompoundDrawablesWithIntrinsicBounds(item.DownloadState == Download.STATE_COMPLETED ? R.drawable.feeditem_downloaded : 0, 0, 0, 0);

        if (squareImages)
            holder.image.setAspectRatio(1f);
        holder.image.setVisibility(item.getImageLink() == null ? View.GONE : View.VISIBLE);
        if (active && item.getImageLink() != null)
            holder.image.setImageURI(item.getImageLink());
    }

    /** The media line: playing, then the download's state (with its percent while downloading), then played. */
    private static String mediaStatus(FeedItem item, Resources res) {
        if (item.isPlaying)
            return res.getString(R.string.playing);
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return res.getString(R.string.download_queued);
            case Download.STATE_DOWNLOADING:
                return res.getString(R.string.download_percent, Math.max(0, Math.round(item.PercentDownloaded)));
            case Download.STATE_STOPPED:
                return res.getString(R.string.download_stopped);
            case Download.STATE_COMPLETED:
                return res.getString(R.string.download_done);
            case Download.STATE_FAILED:
                return res.getString(R.string.download_failed);
            default:
                break;
        }
        Integer position = item.getEnclosureCurrentPosition();
        Integer duration = item.getEnclosureDuration();
        boolean played = position != null && position > 0 && (duration == null || duration == 0 || position.equals(duration));
        return played ? res.getString(R.string.played) : null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feed;
        final TextView date;
        final TextView summary;
        final TextView status;
        final ImageView unread;
        final ImageView star;
        final SimpleDraweeView image;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            summary = view.findViewById(R.id.feeditem_summary);
            status = view.findViewById(R.id.feeditem_status);
            unread = view.findViewById(R.id.feeditem_unread);
            star = view.findViewById(R.id.feeditem_star);
            image = view.findViewById(R.id.feeditem_image);
        }
    }
}
