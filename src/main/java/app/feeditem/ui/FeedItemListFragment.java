package app.feeditem.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.donate.funds.search.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.feeditem.common.FeedCallbacks;
import app.feeditem.common.ItemMenuDialog;
import app.feeditem.core.model.FeedDisplayType;
import app.core.constant.types.ScreenName;
import app.feeditem.data.FeedGroupData;
import app.feeditem.db.ThemeUtil;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.feeditem.helper.TextUtil;
import app.feeditem.receiver.FeedReceiver;
import app.feeditem.receiver.FeedReceiverListener;
import app.feeditem.sync.parser.AtomParser;
import app.feeditem.sync.parser.ParseResult;
import app.feeditem.sync.parser.RdfParser;
import app.feeditem.sync.parser.RssParser;
import app.feeditem.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtil;
import app.core.util.DimenUtil;
import app.core.util.ErrorLogger;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the search view, swipe refresh, scroll callbacks, feed
 * broadcasts, feed sync callbacks and the layout dialog. The framework or the dialogs call those
 * methods below, not this class.
 */
public class FeedItemListFragment extends Fragment implements FeedReceiverListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, FeedCallbacks, PlaybackSpeedDialog.OnLayoutSelectedListener {


    /**
     * Set by ReloadItemsTask from modulesById using moduleId, or replaced by an empty Module in
     * Preview. It stays null when moduleId is null or has no entry, and configureLayout then falls
     * back to the plain list layout.
     */
    public com.appyet.data.Module module;

    /**
     * Chosen once in onActivityCreated from the DisplayType argument. It selects the query in
     * ReloadItemsTask, PagingLoadTask and DeleteItemsTask. An unrecognised DisplayType string
     * leaves it null.
     */
    public FeedDisplayType displayType;
    public String searchTerm;
    /**
     * Written to the saved state under STATE_PAUSE_ON_SCROLL and STATE_PAUSE_ON_FLING and restored
     * from there in onActivityCreated, with defaults false and true.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    public MainActivity mainActivity;
    public AppBarLayout appBarLayout;
    public ApplicationContext appContext;
    /**
     * Lets refreshItemStates start a new RefreshItemStatesTask only when none is pending or
     * running. The task sets it back to null at the end of its onPostExecute.
     */
    public RefreshItemStatesTask itemStateTask;


    /**
     * Counts beginRefreshing calls. stopRefreshing sets it straight back to zero rather than
     * counting down, so whichever task finishes first clears the count for all running tasks.
     */
    public int pendingRefreshes = 0;

    /**
     * The host activity, cast in onAttach. notifyItemClicked passes it the whole adapter list, the
     * paging state and the clicked position.
     */
    public ItemClickListener itemListener;


    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    /**
     * Set to 0 dp in onCreate. configureLayout and insertPlaceholders add twice this value to
     * their 640 dp and 960 dp width thresholds.
     */
    public int sidePadding;



    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * The host activity must implement this, or onAttach throws ClassCastException.
     */
    public interface ItemClickListener {

        /**
         * Opens the article list for the given item position.
         */
        void openArticleList(List<FeedItem> items, com.appyet.data.Module module, FeedDisplayType displayType, String searchTerm, int pageNumber, boolean endReached, int currentItemIndex, Long moduleId);
    }

    /**
     * Filled by ReloadItemsTask from database.getFeeds(), then assigned to
     * metadataCache.feedsById, so both names refer to one map. OpenChannelTask resolves an item's
     * feed through it.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Rebuilt by setupEndlessScroll each time a GridLayoutManager is built. ReloadItemsTask resets
     * it when loading starts over from page 0.
     */
    public EndlessScrollListener endlessScrollListener;
    /**
     * Holds the list on screen. Entry 0 is null and null placeholders may sit between items, so
     * every position in this class indexes into that mixed list.
     */
    public FeedItemAdapter feedAdapter;
    public FeedReceiver feedReceiver;
    /**
     * Stays -1 until onActivityCreated reads the current configuration. onResume and
     * onConfigurationChanged compare against it to detect a rotation, and getActionBarOffset reads
     * it.
     */
    public int orientation = -1;
    public MenuItem searchMenuItem = null;
    /**
     * Guards reloadItems against overlapping reloads. ReloadItemsTask clears it at the end of its
     * onPostExecute.
     */
    public ReloadItemsTask reloadTask;
    public SearchView searchView;

    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged. scrollToAnchor uses
     * it once and always clears it.
     */
    public Long scrollAnchorId;
    /**
     * Taken from the ModuleId argument. Bundle.getLong gives 0 when DisplayType is present but
     * ModuleId is not, so it stays null only for the All list built without arguments.
     */
    public Long moduleId = null;
    public PagingLoadTask pagingTask = null;
    /**
     * Row count of the first load: 50, or the adapter's count (nulls included) when that is
     * larger. PagingLoadTask starts its offsets after this many rows.
     */
    public long pageSize;


    public TextView emptyView;
    public TextView appBarSearchView;

    public ObservableRecyclerView recyclerView;

    /**
     * pageNumber counts pages fetched after the first load. endReached stops further pages once a
     * page comes back empty or with under 50 entries. ReloadItemsTask resets both.
     */
    public int pageNumber = 0;
    public boolean endReached = true;

    /**
     * Number of rows before nulls are added, or after a page is added, the adapter's whole count.
     */
    public int itemCount;
    /**
     * Set from the Preview arguments. ReloadItemsTask parses previewLink, previewTitle becomes the
     * toolbar title and the preview feed's title, and the first image becomes the feed image.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public boolean hideTabStrip = true;
    /**
     * Layout manager state saved on pause, on rotation and in onSaveInstanceState. The next
     * GridLayoutManager that configureLayout builds applies it once, and the field is then
     * cleared.
     */
    public Parcelable listState;

    /**
     * Set in onPause so onResume runs refreshItemStates for changes made while the list was off
     * screen.
     */
    public boolean paused = false;



    /**
     * Deletes many items. With no list given, it collects them in the background from the current
     * view, up to 50000 rows. It skips starred items, unread items when readItemsOnly is set, and items
     * whose feed metadata forbids deletion.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        /**
         * True for a delete the user started: the result shows a snackbar with Undo. The Undo
         * action reruns this task on the same list with showUndo false.
         */
        public final boolean showUndo;
        public List<FeedItem> itemsToDelete;
        public int deletedCount = 0;
        public boolean readItemsOnly;
        /**
         * True when a list was passed in, as from Undo. The background step then skips the query
         * and the star, unread and metadata filtering.
         */
        public boolean itemsGiven;
        public List<FeedItem> loadedItems;


        /**
         * Both branches keep readItemsOnly. A null list starts an empty one that doInBackground
         * fills.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean readItemsOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                itemsToDelete = new ArrayList<FeedItem>();
                this.readItemsOnly = readItemsOnly;
                itemsGiven = false;
            }
            else {
                itemsToDelete = items;
                this.readItemsOnly = readItemsOnly;
                itemsGiven = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefreshing();
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Each query asks for up to 50000 rows from offset 0, so the pass covers the whole
                // view and not only the pages loaded so far.
                if (!itemsGiven) {
                    switch (displayType) {
                        case Media:
                        case Module:
                                loadedItems = appContext.database.getModuleItems( moduleId, 50000L, 0L );

                            break;
                        case FeedGroup:
                            // The feed group's feeds come from the module's JSON data. A missing
                            // or empty feed list leaves loadedItems unset.
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                                loadedItems = appContext.database.getFeedGroupItems( feedGroupData, 50000L, 0L );
                            }
                            break;
                        case All:
                                loadedItems = appContext.database.getAllItems( 50000L, 0L );
                            break;
                        case Search:
                                loadedItems = appContext.database.searchItems( searchTerm, 50000L, 0L );
                            break;
                        case FeedQuery:
                                loadedItems = appContext.metadataCache.getQueryItems( module, 50000L, 0L );
                            break;
                        case Download:
                                // Filters by this SQL condition plus the request ids that
                                // collectDownloadIds gathers from the download tracker.
                                loadedItems = appContext.database.getDownloadedItems( "EnclosureLink is not null AND IsDeleted = 0",
                                        collectDownloadIds(), 50000L, 0L  );
                            break;
                        default:
                            break;
                    }

                    for (FeedItem item : loadedItems) {

                        // Starred items are always kept. In readItemsOnly mode unread items are kept
                        // too.
                        if ((readItemsOnly && !item.getIsRead()) || item.getIsStar())
                            continue;

                        // A feed with no metadata entry may be deleted. A feed with an entry
                        // follows its IsAllowDelete flag.
                        MetadataModuleFeed mmf = appContext.metadataCache.feedMetadata.get(item.getFeed().getFeedId());
                        if (mmf == null || mmf.IsAllowDelete)
                            itemsToDelete.add(item);

                    }
                }


                // deleteItemsCount returns the number shown in the snackbar text.
                if (itemsToDelete != null)
                    deletedCount = appContext.database.deleteItemsCount( itemsToDelete, showUndo );


            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Sanity Check
                if (!isAdded()) {
                    // The fragment can be detached while the task runs. getResources and
                    // getActivity would then fail, so nothing runs after this return.
                    return;
                }

                // On the undo path only the list reloads. The reload task's own onPostExecute
                // stops the spinner.
                if (showUndo) {
                    reloadItems();
                    stopRefreshing();
                    mainActivity.refreshNavigationDrawer();

                    // Display Snack bar
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " "
                            + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.showSnackbar( snackbar );
                    // Undo passes the same itemsToDelete with showUndo false, so the database call
                    // gets the same items with the flag off.
                    snackbar.setAction(R.string.undo, view -> new DeleteItemsTask(itemsToDelete,false, readItemsOnly).execute());

                    snackbar.show();
                    mainActivity.updateFeedCount();
                } else {
                    reloadItems();
                }
            }
            catch (Exception e) {
                ErrorLogger.logError(e);
            }


        }
    }

    /**
     * A Handler on the thread that creates the fragment. onRefresh uses it to hide the swipe
     * spinner one second after a pull.
     */
    public final Handler uiHandler = new Handler();

    /**
     * Deletes one item unless its feed metadata forbids deletion. With showUndo it removes the row
     * at once and offers Undo; on the undo path it reloads the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                MetadataModuleFeed mmf = appContext.metadataCache.feedMetadata.get(item.getFeed().getFeedId());
                if (mmf == null || mmf.IsAllowDelete) {
                    appContext.database.deleteItem( item, showUndo );

                }

            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Sanity Check
            if (!isAdded()) {
                return;
            }

            if (showUndo) {

                // Removes the row from the adapter, then also removes the item from the list that
                // getItems returns when metadataCache is set.
                feedAdapter.removeItem(item);
                List<FeedItem> cache = feedAdapter.getItems();
                if (appContext.metadataCache != null && cache != null)
                    cache.remove(item);

                // Display Snack bar
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 "
                        + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.showSnackbar( snackbar );
                // Undo reruns the task for the same item with showUndo false, which sends the
                // database call the flag off and then reloads.
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());

                snackbar.show();
                mainActivity.updateFeedCount();
            } else {
                // The undo path waits 500 ms on a new Handler before reloading the list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        reloadItems();
                    }
                }, 500);
            }

            // Both paths stop the spinner and refresh the drawer counts, whatever the delete did.
            stopRefreshing();
            mainActivity.refreshNavigationDrawer();
        }
    }


    /**
     * Marks every item in the current view as read, choosing the database call by the module type,
     * then reloads the list and the drawer.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        public MarkAllReadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read in the database. A FeedQuery
                // module passes to markQueryRead the first query whose ModuleId belongs to a
                // metadata module with the same Guid. Any other type, or no module (All, Search),
                // passes the adapter list, nulls included, to markItemsRead.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead( moduleId );

                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : appContext.metadata.MetadataModules) {
                            // The loops return after the first query whose module matches, so at
                            // most one query is marked read.
                            if (mm.Id == sql.ModuleId && mm.Guid.equals(module.getGuid())) {
                                appContext.database.markQueryRead(  sql.Query );
                                return null;
                            }
                        }
                    }
                } else {
                    appContext.database.markItemsRead( feedAdapter.getItems() );
                }

            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Reloads so the items on screen show their new read state.
            reloadItems();
            stopRefreshing();
            mainActivity.refreshNavigationDrawer();
        }
    }


    /**
     * Finds the module that owns the feed of the item at position and asks the main activity to
     * open it as a channel. It does nothing when the entry, its feed or that module is missing.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module feedModule;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefreshing();
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null entry, such as the header or a placeholder, ends the task with feedModule
                // unset.
                FeedItem item = feedAdapter.getItem(position);
                if (item == null || item.getFeed() == null)
                    return null;

                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null)
                    feedModule = appContext.database.getModuleById(feed.getModuleId());
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Sanity Check
                if (!isAdded()) {
                    return;
                }

                if (feedModule != null) {
                    mainActivity.openChannel(feedModule.getType(), feedModule.getModuleId(), feedModule.getGuid(), true, true);
                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Flips the read flag on the in-memory item and in the database, then redraws that row and
     * refreshes the drawer counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();
            try {
                // The item is looked up in onPreExecute, before doInBackground runs.
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead( item, false );
                } else {
                    item.setIsRead(true);
                   appContext.database.setRead( item, true );

                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Sanity Check
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            feedAdapter.updateItem(item);
            mainActivity.refreshNavigationDrawer();
        }
    }

    /**
     * Cycles the played state of an enclosure item, changing its play position and read flag
     * together in memory and in the database, then redraws that row.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fully played means the position equals a positive duration. Example: duration
                // 3000 and position 3000 reset the position to 0 and mark the item unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null
                        && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead( item, false );
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setPlayPosition(  item.getFeedItemId(), 0 );

                } else {
                    // Otherwise a nonzero duration jumps the position to the end and marks read
                    // (duration 3000, position 1200 becomes 3000). With no duration, a positive
                    // position goes to 0 and unread, and no position at all becomes 1 and read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead( item, true );
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setRead( item, false );
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead( item, true );
                        }
                    }

                    // Saves the position chosen in this branch. The fully-played branch already
                    // saved 0 above.
                    appContext.database.setPlayPosition( item.getFeedItemId(), item.getEnclosureCurrentPosition() );
                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Sanity Check
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            feedAdapter.updateItem(item);
            mainActivity.refreshNavigationDrawer();
        }
    }

    /**
     * Flips the star on the in-memory item and in the database. Starring also marks the item read
     * when isMarkReadOnStar is set. Unstarring leaves the read state alone.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null entry from onPreExecute stops the task before any database call.
                if (item == null)
                    return null;
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStar( item.getFeedItemId(), false );
                } else {
                    item.setIsStar(true);
                    appContext.database.setStar( item.getFeedItemId(), true );

                    if (appContext.settings.isMarkReadOnStar()) {
                        item.setIsRead(true);
                        appContext.database.setRead( item, true );

                    }
                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sanity Check
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            // Unlike the read and played toggles, this task does not refresh the navigation
            // drawer.
            feedAdapter.updateItem(item);
        }
    }


    /**
     * Resets paging and anchor state, opts into options-menu callbacks and reloads settings before
     * any list work starts in onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageNumber = 0;
        // endReached starts true at its declaration and is set false here so paging can run once
        // items load.
        endReached = false;
        scrollAnchorId = null;

        setHasOptionsMenu(true);

        appContext.settings.load();
        // Converts 0 dp, so sidePadding is 0 px and adds nothing to the width thresholds.
        sidePadding = DimenUtil.dpToPx(appContext, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes are not resolved against
        // the container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Binds the views, turns the arguments into displayType and the preview fields, and restores
     * the pause flags. It then starts the first load, or reattaches an adapter that survived from
     * an earlier view of this same instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {


            View view = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

                    emptyView = view.findViewById(R.id.empty);
                    if (appContext.themeManager.isDarkTheme()) {
                        emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
                    }


                recyclerView = view.findViewById(R.id.feeditem_recycler);
                recyclerView.setHasFixedSize(true);

                recyclerView.setScrollViewCallbacks(this);
                recyclerView.setVerticalFadingEdgeEnabled(false);

            // Uses the application's shared recycled view pool, so view holders can be reused
            // across lists that share it.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);


            Bundle data = this.getArguments();
            // 'Feed' maps to Module, so both read module items by moduleId. Without a DisplayType
            // argument the list shows all items.
            if (data != null && data.containsKey("DisplayType")) {
                String s = data.getString("DisplayType");
                moduleId = data.getLong("ModuleId");

                if (s.equals("Module")) {
                    displayType = FeedDisplayType.Module;
                } else if (s.equals("Search")) {
                    displayType = FeedDisplayType.Search;
                    searchTerm = data.getString("SearchTerm");
                } else if (s.equals("FeedQuery")) {
                    displayType = FeedDisplayType.FeedQuery;
                } else if (s.equals("Feed")) {
                    displayType = FeedDisplayType.Module;
                } else if (s.equals("FeedGroup")) {
                    displayType = FeedDisplayType.FeedGroup;
                } else if (s.equals("Preview")) {
                    displayType = FeedDisplayType.Preview;
                    previewLink = data.getString("PreviewLink");
                    previewTitle = data.getString("PreviewTitle");
                    previewImages = data.getStringArrayList("PreviewImages");
                } else if (s.equals("Download")) {
                    displayType = FeedDisplayType.Download;
                } else if (s.equals("Media")) {
                    displayType = FeedDisplayType.Media;

                }
            } else {
                displayType = FeedDisplayType.All;
            }

            // The tab bar is hidden unless the HideTabStrip argument is false.
            if (data != null && data.containsKey("HideTabStrip")) {
                hideTabStrip = data.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip)
                mainActivity.setTabBarVisibility(View.GONE);

            // Only a list that is not inside a FeedPagerFragment calls showTabs.
            if (!(getParentFragment() instanceof FeedPagerFragment)) {

                mainActivity.showTabs();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }


            appContext.analytics.trackScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // An adapter kept from an earlier view is reattached instead of reloaded.
            // configureLayout with createAdapter false only builds a layout manager, and listState
            // restores the scroll.
            if (feedAdapter == null) {
                reloadItems();
            } else {
                configureLayout(false, null, false, false);
                if (feedAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(feedAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }


    /**
     * Pairs with onPause: the feed receiver, the bottom-sheet callback and the refresh loop
     * started here are undone there. Each resume adds them again.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.registerFragment(this);

        if (feedAdapter != null)
            feedAdapter.setActive(true);

        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);


        // Pops a back-stack entry the activity has left pending before this list comes back.
        if (mainActivity.hasPendingBackStack()) {
            mainActivity.popFragment(null, false);
        }


        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search field stays hidden in a FeedTabFragment host and in Preview.
        // Otherwise search mode 2 shows it, and tapping it expands searchMenuItem, which
        // onCreateOptionsMenu set.
        if (getParentFragment() instanceof FeedTabFragment || displayType == FeedDisplayType.Preview) {

            appBarSearchView.setVisibility(View.GONE);

        } else {
            if (appBarSearchView != null) {

                appBarSearchView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }

                });
                if (appContext.settings.getSearchMode() == 2)
                    appBarSearchView.setVisibility(View.VISIBLE);

                else
                    appBarSearchView.setVisibility(View.GONE);

            }
        }

        registerFeedReceiver();

        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        // When the orientation differs from the last one recorded, the scroll state is saved into
        // listState first. configureLayout then applies it to any manager it builds, and the new
        // orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            configureLayout(false, null, false, false);


            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Picks up read, star and play changes made elsewhere while the list was paused.
        if (paused) {
            refreshItemStates();
            paused = false;
        }

        // Reloads the list whenever the activity's bottom sheet hides or collapses. onPause
        // removes this callback, so it is never added twice.
        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behaviorEx.addBottomSheetCallback(bottomSheetCallback);

        // Starts the loop that redraws download and playback state each second.
        // refreshVisibleItemStates reposts it.
        handler.postDelayed(refreshRunnable, DateUtils.SECOND_IN_MILLIS);


        // Moves the swipe spinner below the header. Both offsets are shifted by
        // getActionBarOffset, for example 56 dp in portrait with no parent fragment.
        final int swipeStartOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEndOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarOffset = getActionBarOffset();
        swipeRefresh.setProgressViewOffset(false, swipeStartOffset + actionBarOffset, actionBarOffset + swipeEndOffset);



        if (!appContext.skipPlaceholders)
        mainActivity.updateFeedCount();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (feedAdapter != null) {
            feedAdapter.setActive( false );
        }

        unregisterFeedReceiver();

        // Collapses an open search so it is not left expanded when the list returns.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        // Saves the scroll position for configureLayout to apply when it next builds a manager.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Drops pending posts on this handler, refreshRunnable included.
        handler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

        behaviorEx.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        // The layout manager state goes under LIST_STATE_KEY. onViewStateRestored reads it back
        // into listState.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        try {
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearMemory();
        super.onLowMemory();

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // Casts the host activity rather than the context argument. A failed cast is rethrown
            // as a ClassCastException with a message.
            itemListener = (ItemClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Handles rotation in place. It records the first fully visible item as scroll anchor; on an
     * orientation change it saves the scroll state, drops the manager and redoes the placeholders
     * for the new column count before configureLayout builds a new manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Redraw theme
            ThemeUtil.applyTheme(getActivity());

            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                GridLayoutManager mngr = (GridLayoutManager) recyclerView.getLayoutManager();
                FeedItem item = feedAdapter.getItem(mngr.findFirstCompletelyVisibleItemPosition());
                if (item != null)
                    scrollAnchorId = item.getFeedItemId();
            }


            // orientation changed
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // Clearing the manager makes configureLayout build one with the span count for the
                // new width.
                recyclerView.setLayoutManager(null);

                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.skipPlaceholders) {
                    // Remove all null items and insert the placeholders again for the new columns
                    insertPlaceholders(feedAdapter.getItems(), true, false);
                    // Restores the null entry at index 0, which insertPlaceholders removed with
                    // every other null when forceAll was set.
                    feedAdapter.getItems().add(0, null);
                }
            }

            configureLayout(false, null, false, false);
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the search icon in the toolbar; mode 2 uses the app-bar field
            // set up in onResume.
            if (appContext.settings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);


            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchView();

            // Both branches use the magnify icon. It is tinted white or grey600 by the contrast
            // color of the action-bar background.
            int contrastColor = ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (contrastColor == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            position = resolvePosition(position);
            FeedItem item = getFeedItemAt(position);
            if (item == null)
                return;
            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            MetadataModuleFeed mmf = appContext.metadataCache.feedMetadata.get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);

            // Delete is hidden only when the item's feed has metadata that forbids deletion.
            if (mmf != null) {
                deleteItem.setVisible(mmf.IsAllowDelete);
            } else
                deleteItem.setVisible(true);

        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }


    /**
     * readItemsOnly true deletes only read items, and false deletes every unstarred item. Either way, starred
     * items and feeds that forbid deletion are kept.
     */
    public void showDeleteAllDialog(boolean readItemsOnly) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
           sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
           sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
           sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog ) {

                    new DeleteItemsTask(null, true, readItemsOnly).execute();
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel)).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog ) {
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the chosen entry onto the same toggle and delete methods the bottom-sheet menu
        // uses.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = info.position;
            position = resolvePosition(position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_sortby:
                showSortDialog();
                break;

            // Changing the hide-read setting takes effect through a full reload.
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;


            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;

            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;

            case R.id.menu_search:
                getActivity().onSearchRequested();

                break;

            case R.id.menu_mark_all_read:
                showMarkAllReadDialog();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            default:
                break;
        }
        // Every case still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteallreadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

         // In Preview every entry except the layout entry is hidden.
         if (displayType == FeedDisplayType.Preview) {
            showItem.setVisible(false);
            hideItem.setVisible(false);
            search.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAll.setVisible(false);
            deleteallreadItem.setVisible(false);
            sortItem.setVisible(false);
            unsubscribe.setVisible(false);


        } else {
            showItem.setEnabled(true);
            hideItem.setEnabled(true);

            // Shows whichever of show read and hide read would change the current setting.
            if (appContext.settings.isHideRead()) {
                showItem.setVisible(true);
                hideItem.setVisible(false);
            } else {
                showItem.setVisible(false);
                hideItem.setVisible(true);
            }

            // App-wide metadata settings can hide the read toggles and both delete-all entries,
            // whatever else was decided above.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showItem.setVisible(false);
                hideItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteallreadItem.setVisible(false);
            }


            // Outside Preview the unsubscribe entry is always hidden.
            unsubscribe.setVisible(false);




            // The layout entry needs a resolved module and an app setting that allows switching
            // layouts.
            layoutItem.setVisible(moduleId != null && module != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout)
                layoutItem.setVisible(false);



        }

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Hides the spinner one second after a pull, however long the sync takes, and reloads from the
     * database at once. A Feed module syncs only itself; other lists start a full sync only when
     * no sync is counted as running.
     */
    @Override
    public void onRefresh() {
        uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
        reloadItems();

        if (displayType != FeedDisplayType.Preview) {


            if (module != null && module.getType().equals("Feed"))
                syncFeedModule();
            else {

                if (appContext.getSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);

                } else {
                    // When a sync is already counted as running, the same toast shows but no new
                    // sync starts.
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    @Override
    public void onFeedCallback() {
        mainActivity.resetSyncState();


    }

    /**
     * Syncs only the module this list shows.
     */
    public final void syncFeedModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Asks for confirmation, then runs UnsubscribeTask, which leaves the list by popping the back
     * stack.
     */
    public final void showUnsubscribeDialog() {

        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel)).showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * isConfirmDelete decides whether marking everything read asks first. Only the positive button
     * starts MarkAllReadTask.
     */
    public void showMarkAllReadDialog() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (appContext.settings.isConfirmDelete()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();

            } else {

                new MarkAllReadTask().execute();
            }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * An UP scroll state hides the bottom bar and the player, and DOWN shows them. Each acts only
     * when the bar is in the other state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {

            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.playerManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {

            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.playerManager.show();
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restores the layout manager state saved under LIST_STATE_KEY, for the next manager
     * configureLayout builds.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Returning false lets the SearchView run its default close behavior.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    /**
     * setQuery with submit set to true runs onQueryTextSubmit with the suggestion's text.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {


        // Stores the query in the recent-suggestions provider whose authority is the package name
        // plus ".suggestion.provider".
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName()
                + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);


        // Opens a new search list in the main content frame with the query in its arguments.
        // A list with no module (All) passes ModuleId 0.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment newFragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        args.putLong("ModuleId", moduleId != null ? moduleId : 0L);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        newFragment.setArguments(args);
        // A retained instance keeps its fields, the adapter included, across configuration
        // changes.
        newFragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        // Commits even after state was saved; the change can be lost if the activity is later
        // restored.
        ft.commitAllowingStateLoss();


        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();


        // Returning true tells the SearchView the query was handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Rebuilds the whole list. It refreshes the module and feed lookups, queries (pageNumber + 1)
     * × pageSize rows from offset 0 with pageNumber reset to 0, clears item flags, adds
     * placeholders and the leading null, and hands the list to the adapter.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);


            beginRefreshing();

            pageNumber = 0;
            endReached = false;
            if (endlessScrollListener != null)
                endlessScrollListener.reset();
            // Keeps rows already scrolled into view. Example: with 137 entries shown the reload
            // asks for 137 rows; with 30 it asks for 50.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50L)
                pageSize = feedAdapter.getItemCount();
            else
                pageSize = 50L;


        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null result empties modulesById. Otherwise entries are overwritten by id but
                // never removed.
                List<Module> modules = appContext.database.getModules();
                if (modulesById == null)
                    modulesById = new Hashtable<Long, Module>();
                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null)
                    module = modulesById.get(moduleId);
                else
                    module = null;

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.metadataCache.feeds = feeds;
                if (feedsById == null)
                    feedsById = new Hashtable<Long, Feed>();
                // Rebuilds feedMetadata from scratch, mapping each feed id to the first metadata
                // entry with the same Guid. Feeds with no match get no entry.
                if (appContext.metadataCache.feedMetadata == null)
                    appContext.metadataCache.feedMetadata = new Hashtable<Long, MetadataModuleFeed>();
                else
                    appContext.metadataCache.feedMetadata.clear();

                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);

                        for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                            if (mf.Guid.equals(f.getGuid())) {
                                appContext.metadataCache.feedMetadata.put(f.getFeedId(), mf);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                // From here feedsById and metadataCache.feedsById are one map, so the preview feed
                // added below appears in both.
                appContext.metadataCache.feedsById = feedsById;

                // Counter for the ids given to preview items, starting at 0.
                long id = 0;
                switch (displayType) {

                    case Media:
                    case Module:
                            items = appContext.database.getModuleItems(
                                    moduleId, (pageNumber+1) * pageSize,
                                    0L);
                        break;
                    case FeedGroup:

                        // The FeedGroup case needs module to be resolved, because it reads the
                        // group's feed list from the module's JSON data.
                        FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(),
                                FeedGroupData.class);
                        if (feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(feedGroupData,
                                        (pageNumber+1) * pageSize, 0L);

                        }

                        break;
                    case All:
                            items = appContext.database.getAllItems( pageSize * (pageNumber+1),
                                     0L);
                        break;
                    case Search:
                            items = appContext.database.searchItems( searchTerm,
                                    (pageNumber+1) * pageSize, 0L );
                        break;
                    case FeedQuery:
                            items = appContext.metadataCache.getQueryItems( module, (pageNumber+1) * pageSize, 0L );
                        break;
                    case Download:
                            items = appContext.database.getDownloadedItems( "EnclosureLink is not null AND IsDeleted = 0",
                                    collectDownloadIds( ), (pageNumber+1) * pageSize, 0L );

                        break;
                    // Tries RSS, then Atom, then RDF, each only while the previous result is null
                    // or Failed, and tags the feed with the parser that succeeded.
                    case Preview:
                    {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            // First try RSS
                            ParseResult result = new RssParser(appContext).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success)
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);

                            // Then try Atom
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success)
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }

                            // Then RDF
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success)
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }


                            // A NoChange result, or no usable result at all, returns at once,
                            // skipping the placeholder and null-header steps. A caught exception
                            // breaks out with items unset, which becomes an empty list.
                            if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null
                                    && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }

                                items = result.getFeed().getFeedItems();

                                // module becomes a new empty Module, so configureLayout takes its
                                // module branch and gives it the default layout.
                                module = new Module();
                                final Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0)
                                    previewFeed.setImageLink(previewImages.get(0));

                                // add preview feed into cache, keyed by the preview feed id (-1)
                                appContext.metadataCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                // Items get ids 0, 1, 2 and so on in feed order. Each is saved
                                // through saveItem, then all together through saveItems with
                                // false.
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(id);
                                    appContext.syncManager.saveItem(previewFeed, item);
                                    id++;
                                }

                                appContext.syncManager.saveItems(items, false);

                                break;
                            }
                            return null;
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                            break;
                        }
                    }
                    default:
                        break;
                }

                if (items == null)
                    items = new ArrayList<FeedItem>();

                // itemCount counts real items only, before any null is inserted.
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Placeholders go in before the leading null, so the positions insertPlaceholders
                // computes count from the first real item.
                if (!appContext.skipPlaceholders)
                insertPlaceholders(items, false, false);
                // the list always starts with a null entry
                items.add(0, null);
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Sanity Check
                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof FeedPagerFragment))
                    updateTitle();

                // Swaps the list into an attached adapter. Otherwise configureLayout builds a new
                // adapter, and a manager if none is attached.
                if (feedAdapter != null && recyclerView.getAdapter() != null)
                    feedAdapter.replaceItems(items);
                else
                configureLayout(true, items, false, false);
                // A new adapter under a kept manager (after a sort) gets its header height here.
                feedAdapter.setHeaderHeight(getActionBarOffset());


                // A count of 1 means only the leading null is present, since an empty list gets no
                // placeholders, so the empty view shows.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(feedAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            	ErrorLogger.logError(e);
            }


            reloadTask = null;
        }
    }

    /**
     * Appends the next page of up to 50 rows. The offset skips the first load and earlier pages:
     * pageSize + (pageNumber − 1) × 50. Example: pageSize 50 on the third call (pageNumber 3)
     * reads from row 150.
     */
    public class PagingLoadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageNumber advances before the endReached check, so it counts every call.
                pageNumber++;

                if (feedAdapter != null && !endReached) {
                    switch (displayType) {

                        case Media:
                        case Module:

                            items = appContext.database.getModuleItems( moduleId, 50L, pageSize + ((pageNumber-1)*50L) );

                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                                    items = appContext.database.getFeedGroupItems( feedGroupData,
                                            50L, pageSize + ((pageNumber - 1) * 50L));

                            }
                            break;
                        case All:

                                items = appContext.database.getAllItems(  50L, pageSize + ((pageNumber - 1) * 50L));

                            break;
                        case Search:

                            items = appContext.database.searchItems(searchTerm, 50L,
                                    pageSize + ((pageNumber - 1) * 50L));

                            break;
                        case FeedQuery:

                            items = appContext.metadataCache.getQueryItems( module, 50L,
                                    pageSize + ((pageNumber - 1) * 50L));

                            break;
                        case Download:
                                items = appContext.database.getDownloadedItems( "EnclosureLink is not null AND IsDeleted = 0",
                                        collectDownloadIds( ), 50L,
                                        pageSize + ((pageNumber - 1) * 50L));

                            break;
                        default:
                            break;
                    }
                }

                // Placeholders are placed to continue the spacing of the rows already in the
                // adapter.
                if (!appContext.skipPlaceholders)
                    insertPlaceholders(items, false, true);
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);


            try {
                // Sanity Check
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page marks the end. A page under 50 entries is still added
                // and also marks the end.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {

                    feedAdapter.addItems(items);

                    itemCount = feedAdapter.getItemCount();

                    if (items.size() < 50L)
                        endReached = true;


                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }


        }
    }

    /**
     * Reads current states for the shown items from the database and copies any that differ onto
     * the in-memory items, matched by id. The list is then redrawn once if anything changed.
     */
    public class RefreshItemStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();


            emptyView.setVisibility(View.GONE);
            beginRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.database.getItemStates( feedAdapter.getItems() );

                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    // Skips null entries and items whose id is null or negative.
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;


                    FeedItem itemFromDb = itemsById.get(item.getFeedItemId());
                    if (itemFromDb != null && !itemFromDb.compare(item, appContext)) {
                        item.applyChange(itemFromDb);
                        changed = true;
                    }
                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof FeedPagerFragment))
                    updateTitle();

                if (feedAdapter != null && recyclerView.getAdapter() != null && changed)
                    feedAdapter.notifyDataSetChanged();

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(feedAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }


                // With createAdapter false this only builds a layout manager when none is
                // attached.
                configureLayout(false, null, false, false);

            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
            itemStateTask = null;
        }

    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

                // Runs with no spinner. After the module and cleanup calls finish, the fragment
                // leaves by popping the back stack.
                appContext.database.setModuleDeleted( moduleId, false );

                appContext.database.cleanUp();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();


        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Calls must pair with registerFeedReceiver. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public final void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(feedReceiver);
    }

    /**
     * Builds a new receiver on each call and listens for appContext.feedUpdateAction;
     * onFeedBroadcast reloads on each broadcast.
     */
    public final void registerFeedReceiver() {
        feedReceiver = new FeedReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(feedReceiver, intentFilter);
    }

    /**
     * A tap opens the article list at that position. A long press opens the item menu and consumes
     * the event.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> notifyItemClicked(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Positions are used as adapter positions without any mapping.
     */
    public final int resolvePosition(int position) {
        return position;
    }

    /**
     * Wires the toolbar SearchView to this fragment's listeners and, when the search service
     * exists, to the activity's searchable configuration.
     */
    public final void setupSearchView() {

        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);

        searchView.setQueryHint(getString(R.string.search));

        // Loading the searchable configuration
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the suggestions cursor moved to that row.
     */
    public final String getSuggestionText(int position) {
        Cursor cur = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cur.getString(cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * The position indexes the adapter list, which still holds the leading null and the
     * placeholders.
     */
    public final void notifyItemClicked(int position) {
        itemListener.openArticleList(feedAdapter.getItems(), module, displayType, searchTerm, pageNumber, endReached, position, moduleId);
    }

    /**
     * Dropping and detaching the adapter makes the next reload's onPostExecute call
     * configureLayout with createAdapter true, under the manager already attached.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortBy(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.settings.setSortBy(which);
                    feedAdapter = null;


                    recyclerView.setAdapter(null);
                    reloadItems();


                    dialog.dismiss();
                }
            }).show();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

    }


    /**
     * Header height in pixels. With a parent fragment it is 112 − 18 = 94 dp in landscape and 120
     * − 18 = 102 dp in portrait; without one it is 48 dp and 56 dp.
     */
    public int getActionBarOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null)
                return DimenUtil.dpToPx(appContext, 112 - 18);
            else
                return DimenUtil.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null)
                return DimenUtil.dpToPx(appContext, 120 - 18);
            else
                return DimenUtil.dpToPx(appContext, 56);
        }
    }

    /**
     * The spinner appears only if a task is still counted after 500 ms. A task that calls
     * stopRefreshing sooner never shows it.
     */
    public final void beginRefreshing() {
        pendingRefreshes++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Clears the count at once and hides the spinner 500 ms later if it is showing.
     */
    public final void stopRefreshing() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {

                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Binds a new EndlessScrollListener to the current GridLayoutManager. Its onLoadMore starts a
     * PagingLoadTask only when none is pending or running. The recycler's scroll listeners are
     * replaced by this one, so listeners never stack.
     */
    public final void setupEndlessScroll() {
        RecyclerView view = recyclerView;
        if (view != null && view.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (pagingTask == null || pagingTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || pagingTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            pagingTask = new PagingLoadTask();
                            pagingTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (pagingTask == null || pagingTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || pagingTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            pagingTask = new PagingLoadTask();
                            pagingTask.execute();
                        }
                    }
                };
                // When a listener already existed, pageSize is recomputed from the adapter count,
                // as ReloadItemsTask does.
                if (feedAdapter != null && feedAdapter.getItemCount() > 50L)
                    pageSize = feedAdapter.getItemCount();
                else
                    pageSize = 50L;
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Removes decorations from index 0 until none remain.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds the adapter when createAdapter is set, and a GridLayoutManager when none is attached
     * or resetLayoutManager is set, choosing layouts and span counts from the module's layout
     * name. restorePosition scrolls to scrollAnchorId after a new manager is built.
     */
    public final void configureLayout(boolean createAdapter, List<FeedItem> items, boolean restorePosition, boolean resetLayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        Activity activity = getActivity();
        int columns = 2;
        if (activity != null) {
            // Columns from the width in dp. With sidePadding 0, a width of 980 or more gives 2,
            // 660 to 980 gives 2, and under 660 gives 1; for example 400 dp gives 1 and 700 dp
            // gives 2.
            int narrowColumns = dpWidth >= sidePadding * 2 + 640 + 20 ? 2 : 1;
            if (!(dpWidth >= sidePadding * 2 + 960 + 20))
                columns = narrowColumns;
        } else {
            columns = 1;
        }

        // Used only for the fallback adapter when there is no module.
        String defaultLayout = "LIST";
        if (module != null) {
            // An empty layout name takes the default layout from settings and is written back onto
            // the module.
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // GRID and GRID_COMPACT use three cells per column and TILE two. Example: 2
                // columns give span 6, or 4 for TILE.
                int spanCount = columns * 3;
                int itemLayout;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    itemLayout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple;
                }

                if (createAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, -1,
                            DimenUtil.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
                    feedAdapter.setHasStableIds(false);
                }

                // When a manager already exists and no reset is asked for, the adapter runs under
                // the existing manager and span count.
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null)
                                return 1;
                            // the header and the placeholders take the whole row
                            int viewType = feedAdapter.getItemViewType(position);
                            if (viewType == FeedItemAdapter.TYPE_HEADER || viewType == FeedItemAdapter.TYPE_FIRST_PLACEHOLDER || viewType == FeedItemAdapter.TYPE_PLACEHOLDER)
                                return fullSpan;
                            return 1;
                        }
                    });
                    // Restores the saved scroll state into the new manager once, then clears it.
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    // The manager must be attached first, because setupEndlessScroll reads it from
                    // the recycler.
                    setupEndlessScroll();
                    removeItemDecorations();
                    feedAdapter.setHeaderHeight(getActionBarOffset());
                    setupItemListeners();
                    // Grid layouts shift the anchor back by the span count, list layouts by 0 and
                    // the others by 1.
                    if (restorePosition)
                        scrollToAnchor(spanCount);
                }
                return;
            }

            // LIST and LIST_RICH use one cell per column and a light card background instead of
            // the main one.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.card_background_light);

                if (createAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH")
                                    ? R.layout.feeditem_list_item_classic_rich_ex
                                    : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DimenUtil.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getListOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null)
                                return 1;
                            int viewType = feedAdapter.getItemViewType(position);
                            if (viewType == FeedItemAdapter.TYPE_HEADER || viewType == FeedItemAdapter.TYPE_FIRST_PLACEHOLDER || viewType == FeedItemAdapter.TYPE_PLACEHOLDER)
                                return fullSpan;
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    removeItemDecorations();
                    feedAdapter.setHeaderHeight(getActionBarOffset());
                    setupItemListeners();
                    if (restorePosition)
                        scrollToAnchor(0);
                }
                return;
            }

            // The magazine layouts multiply columns by 2 or 3 for the X2 and X3 kinds. The plain
            // and FLAT kinds keep one cell per column.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                int spanCount;
                int itemLayout;
                int thumbLayout;
                // FLAT layouts use the flat card item files; the X3 kinds have their own item
                // layout in both families.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = columns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanCount = columns * 2;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanCount = columns * 3;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    spanCount = columns;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                }

                if (createAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, thumbLayout,
                            DimenUtil.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null)
                                return 1;
                            int viewType = feedAdapter.getItemViewType(position);
                            if (viewType == FeedItemAdapter.TYPE_HEADER || viewType == FeedItemAdapter.TYPE_FIRST_PLACEHOLDER || viewType == FeedItemAdapter.TYPE_PLACEHOLDER)
                                return fullSpan;
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    removeItemDecorations();
                    feedAdapter.setHeaderHeight(getActionBarOffset());
                    setupItemListeners();
                    if (restorePosition)
                        scrollToAnchor(1);
                }
                return;
            }

            // CARD_FLAT uses one cell per column with the flat stroke item layouts.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                if (createAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimenUtil.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getListOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null)
                                return 1;
                            int viewType = feedAdapter.getItemViewType(position);
                            if (viewType == FeedItemAdapter.TYPE_HEADER || viewType == FeedItemAdapter.TYPE_FIRST_PLACEHOLDER || viewType == FeedItemAdapter.TYPE_PLACEHOLDER)
                                return fullSpan;
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    removeItemDecorations();
                    feedAdapter.setHeaderHeight(getActionBarOffset());
                    setupItemListeners();
                    if (restorePosition)
                        scrollToAnchor(1);
                }
                return;
            }
        }

        // Reached with no module, or with a layout name none of the branches above matched.
        if (appContext.themeManager.isDarkTheme())
            getView().setBackgroundResource(R.color.main_background_dark);
        else
            getView().setBackgroundResource(R.color.main_background_light);

        if (createAdapter) {
            feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtil.dpToPx(appContext, 4.0F), false,
                    true, module != null ? module.getLayout() : defaultLayout, mainActivity.getListOptions(), columns + 1);
            feedAdapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
            GridLayoutManager manager = new GridLayoutManager(appContext, columns);
            final int fullSpan = columns;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (feedAdapter == null)
                        return 1;
                    int viewType = feedAdapter.getItemViewType(position);
                    if (viewType == FeedItemAdapter.TYPE_HEADER || viewType == FeedItemAdapter.TYPE_FIRST_PLACEHOLDER || viewType == FeedItemAdapter.TYPE_PLACEHOLDER)
                        return fullSpan;
                    return 1;
                }
            });
            if (listState != null) {
                manager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(manager);
            setupEndlessScroll();
            removeItemDecorations();
            feedAdapter.setHeaderHeight(getActionBarOffset());
            setupItemListeners();
            if (restorePosition)
                scrollToAnchor(1);
        }
    }

    /**
     * Scrolls so the anchored item sits offset positions earlier. Example: the anchor at index 12
     * with offset 1 scrolls to 11. The search continues after a match, and finally clears the
     * anchor whether or not it was found.
     */
    public final void scrollToAnchor(int offset) {
        try {
            if (scrollAnchorId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            scrollAnchorId = null;
        }
    }

    /**
     * Shows a bottom-sheet menu of actions for the item at position, with entries disabled by id.
     * Lists with no module, Preview lists and null entries get no menu. Enclosure items get none
     * while the download manager is missing.
     */
    public final void showItemMenu(int position) {
        if (module == null)
            return;
        if (displayType == FeedDisplayType.Preview)
            return;

        position = resolvePosition(position);
        final FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;

        final MetadataModuleFeed mmf = appContext.metadataCache.feedMetadata.get(item.getFeed().getFeedId());



        int themeResId;
        if (appContext.themeManager.isDarkTheme()) {
            themeResId = R.style.BottomSheetDialogDark;
        }
        else {
            themeResId = R.style.BottomSheetDialogLight;
        }

        final ItemMenuDialog dialog = new ItemMenuDialog(getActivity(), themeResId);

        final int finalPosition = position;
        // Each handled id closes the dialog first. The played and pause branches fall through to
        // the final return true.
        g.i.a.d.d_2 menu = new g.i.a.d.d_2(getActivity(), g.i.a.d.d_2.c_2.LIST, null, new g.i.a.d.d_2.d_3() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(finalPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(finalPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(finalPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(finalPosition);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(finalPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(finalPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.playerManager.deleteDownload(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.playerManager.resumeDownload(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.playerManager.pauseDownload(item);
                    feedAdapter.updateItem(item);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // Delete is disabled when the feed has metadata and either that entry or the app-wide
        // setting forbids it.
        List<Integer> disabledItemIds = new ArrayList<>();
        if (mmf != null && (!mmf.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete))
            disabledItemIds.add(R.id.feeditem_context_menu_delete);

        // Go-to-channel is offered only in FeedQuery and FeedGroup lists.
        if (!module.getType().equals("FeedQuery")
                && !module.getType().equals("FeedGroup"))
            disabledItemIds.add(R.id.feeditem_context_menu_goto_channel);

        // With no download, only Download stays on. With one, Download is off: downloading
        // disables resume; failed, stopped or queued disables pause; completed disables both.
        // Items without an enclosure lose every media entry and the played toggle.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());

            if (download == null) {
                disabledItemIds.add(R.id.menu_resume);
                disabledItemIds.add(R.id.menu_pause);
                disabledItemIds.add(R.id.menu_delete);
            } else {
                disabledItemIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING)
                    disabledItemIds.add(R.id.menu_resume);
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED
                        || download.state == Download.STATE_QUEUED)
                    disabledItemIds.add(R.id.menu_pause);
                if (download.state == Download.STATE_COMPLETED) {
                    disabledItemIds.add(R.id.menu_resume);
                    disabledItemIds.add(R.id.menu_pause);
                }
            }
        } else {
                disabledItemIds.add(R.id.menu_resume);
                disabledItemIds.add(R.id.menu_pause);
                disabledItemIds.add(R.id.menu_delete);
                disabledItemIds.add(R.id.menu_media_download);
                disabledItemIds.add(R.id.feeditem_context_menu_toggle_played);

        }


        // available stays true for items without an enclosure and otherwise tracks whether a
        // download exists. When true, menu_download is disabled.
        boolean available = true;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null)
                available = false;
            else
                available = true;

        }
        if (available)
            disabledItemIds.add(R.id.menu_download);

        // If the app disallows podcast downloads, every download entry is disabled, whatever the
        // state checks above decided.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            disabledItemIds.add(R.id.menu_resume);
            disabledItemIds.add(R.id.menu_pause);
            disabledItemIds.add(R.id.menu_delete);
            disabledItemIds.add(R.id.menu_media_download);
        }
        menu.g(R.menu.feeditem_context_menu, disabledItemIds);


        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }


        // Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);

                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }


    public final void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

    }

    /**
     * Marks the item deleted in memory before the task runs, so a second request for the same item
     * does nothing.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);

            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The item id, as a
     * string, is the request id, and the item title and the "mp4" extension go with it.
     */
    public void downloadItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(),
                    "mp4", new DefaultRenderersFactory(getContext()));


            // Display Snack bar
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.showSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateFeedCount();
        }
    }

    public final FeedItem getFeedItemAt(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Opens the PlaybackSpeedDialog with the module and this fragment as listener.
     * onLayoutSelected receives the chosen layout name.
     */
    public final void showLayoutDialog() {
        PlaybackSpeedDialog fragment = PlaybackSpeedDialog.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Switches the module's layout in memory and rebuilds the adapter and manager from the current
     * items. Placeholders are redone for the new spacing, and the leading null is restored after
     * forceAll strips every null.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        List<FeedItem> items = feedAdapter.getItems();
        if ( !appContext.skipPlaceholders ) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }


        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        // resetLayoutManager forces a new manager with the new span count, and createAdapter picks
        // the new item layout.
        configureLayout(true, items, false, true);


        if (feedAdapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(feedAdapter);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only a visible list reloads on a feed broadcast; a hidden one catches up in onResume through
     * refreshItemStates.
     */
    @Override
    public void onFeedBroadcast(Intent intent ) {
        try {

        if (isVisible()) {
            reloadItems();
        }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    // Inserts null placeholder entries into the list at a regular interval
    public final void insertPlaceholders(List<FeedItem> items, boolean forceAll, boolean appendToEnd) {
        // forceAll first strips every null, so the spacing can be redone from scratch, as after a
        // rotation or a layout change.
        if (forceAll) {
            Iterator<FeedItem> it = items.iterator();
            while (it.hasNext()) {
                FeedItem item = it.next();
                if (item == null)
                    it.remove();
            }
        }
        int insertMod = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        Activity activity = getActivity();
        // Narrow screens put the first null at index 1 with one column. From 660 dp (sidePadding
        // 0) both are 2.
        int columns = 1;
        int position;
        if (activity != null) {
            if (dpWidth >= sidePadding * 2 + 640 + 20) {
                position = 2;
                columns = 2;
            } else {
                position = 1;
            }
            if (dpWidth >= sidePadding * 2 + 960 + 20) {
                position = 2;
                columns = 2;
            }
        } else {
            position = 1;
        }
        com.appyet.data.Module module = this.module;
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            // GRID and GRID_COMPACT put a null every 15 × columns items. TILE doubles columns and
            // uses 5 × columns. X2 and X3 magazine kinds use 5 × their cell count, and the other
            // layouts keep 10, starting at index columns.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE")
                        || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                    if (module.getLayout().contains("FLAT")) {
                        if (!module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                                columns *= 3;
                                insertMod = columns * 5;
                            }
                        } else {
                            columns *= 2;
                            insertMod = columns * 5;
                        }
                    } else if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            columns *= 3;
                            insertMod = columns * 5;
                        }
                    } else {
                        columns *= 2;
                        insertMod = columns * 5;
                    }
                    position = columns;
                }
            } else {
                position = columns * 3;
                insertMod = position * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    insertMod = columns * 5;
                    position = columns;
                }
            }
        }

        // Appending continues the spacing already in the adapter. Example: narrow LIST, 29 entries
        // with nulls at 2, 13 and 24: mod = (29 − 1 − 2) % 11 = 4, so the first null goes at page
        // index 10 − 4 = 6, combined index 35, then 17, 28 and so on.
        if (appendToEnd && !forceAll) {
            int mod = (feedAdapter.getItems().size() - position - 2) % (insertMod + 1);
            if (items != null) {
                for (int i = insertMod - mod; i <= items.size(); i++, i += insertMod) {
                    items.add(i, null);

                }
            }

        } else if (items != null) {
            // The step is insertMod + 1. Example: 25 items with position 1 and insertMod 10 get
            // nulls at 1, 12 and 23, then stop at 34, past the new size of 28.
            for (; position <= items.size(); position++, position += insertMod) {
                items.add(position, null);
            }
        }
    }

    /**
     * Expects ExoDownLoadManger.getSingle() to be non-null. downloadItem uses the feed item id as
     * request id, so these Longs are FeedItem ids; Long.valueOf throws NumberFormatException for a
     * non-numeric id.
     */
    public final List<Long> collectDownloadIds( ) {
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        List<Long> downloadIds = new ArrayList<Long>();
            for (Map.Entry<Uri, Download> entry : downloadTracker.getDownloads()
                    .entrySet()) {
                Download item = entry.getValue();
                if (item != null && item.request != null)
                    downloadIds.add(Long.valueOf(item.request.id));
            }

        return downloadIds;
    }

    /**
     * Starts a reload unless one is pending or running. A request made meanwhile is dropped, not
     * queued.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    /**
     * Starts a state refresh unless one is pending or running. Requests made meanwhile are
     * dropped.
     */
    public void refreshItemStates() {
        try {
            if (itemStateTask == null || itemStateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                itemStateTask = new RefreshItemStatesTask();
                itemStateTask.execute();
            }
        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }
    }

    /**
     * Sets a title only when onResume found the app-bar search view. A search term wins over the
     * preview title, which wins over the module's localized name. Exceptions with no message are
     * not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm))
                    mainActivity.setTitle(searchTerm);
                else if (!TextUtils.isEmpty(previewTitle))
                    mainActivity.setTitle(previewTitle);
                else if (module != null) {

                    mainActivity.setTitle(TextUtil.localizeName(appContext, module.getName()));
                }
            }
        }
        catch (Exception e) {
            if (e.getMessage() != null)
            	ErrorLogger.logError(e);
        }
    }

    public static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    public static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Kept apart from uiHandler, so clearing it in onPause does not cancel the swipe spinner post
     * on uiHandler.
     */
    public Handler handler = new Handler();

    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItemStates();
        }
    };

    /**
     * Checks only visible rows and redraws a row with the item as payload when its state changes.
     * An enclosure item takes the tracker's state and percent; with no download its state becomes
     * -1 unless it is already -1 or -2. Playing flags are compared with
     * appContext.playingFeedItemId and playState.
     */
    public final void refreshVisibleItemStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager mngr = (GridLayoutManager) recyclerView.getLayoutManager();
            if (mngr == null) {
                return;
            }

            // Both ends are inclusive, so every row from first to last visible is checked.
            int firstVisibleItem = mngr.findFirstVisibleItemPosition();
            int lastVisibleItem = mngr.findLastVisibleItemPosition();

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem item = feedAdapter.getItem(i);
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                    continue;
                if (item.getEnclosureLink() != null && downloadTracker != null) {

                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                if (download != null) {
                    if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                        item.DownloadState = download.state;
                        item.PercentDownloaded = download.getPercentDownloaded();
                        feedAdapter.notifyItemChanged(i, item);

                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                } else {

                    if (item.DownloadState != -2 && item.DownloadState != -1) {
                        item.DownloadState = -1;
                        feedAdapter.notifyItemChanged(i, item);

                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                }
            }

            // first pass is to uncheck all possible
            if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) ||
                    (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) ) {
                feedAdapter.notifyItemChanged(i, item);

                ErrorLogger.logDebug("mAdapter: " + i);
            }

            // second pass sets the real playing item
            if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) &&
                    item.playState != appContext.playState) {
                feedAdapter.notifyItemChanged(i, item);

                ErrorLogger.logDebug("mAdapter: " + i);
            }
        }


        }
        catch (Exception e) {
        	ErrorLogger.logError(e);
        }

        // Reposts itself on the handler that onPause clears, while the view exists.
        if (getView() != null)
            handler.postDelayed(refreshRunnable, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Reloads the list when the activity's bottom sheet becomes hidden or collapsed. Slides are
     * ignored.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            }
            catch (Exception e) {
            	ErrorLogger.logError(e);
            }
        }

        @Override
        public void onSlide(View view, float slideOffset) {

        }
    };
}
