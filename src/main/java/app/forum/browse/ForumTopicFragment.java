/*
 * Shows a paged list of forum topics for one forum module, with the subscribed forums placed above
 * them in subscribed mode, and loads the next page when the list is scrolled to its end.
 * onActivityCreated reads the arguments, builds the spacer header, the loading footer and the
 * listeners, and then starts a LoadTopicsTask or reattaches its result. That task fetches one page
 * by display mode and turns the forum and topic data into ForumItem rows for TopicAdapter. The
 * fields page, hasMore, loading, loadTask and adapter are shared state: the refresh menu, a swipe
 * and a new-topic result all reset them the same way before loading page 0 again. A tap opens a
 * nested forum fragment or reports a topic to the host activity through ForumSelectedListener, and
 * a long press offers to toggle subscription or share the topic.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.donate.funds.search.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.constant.types.DisplayMode;
import app.core.constant.types.ScreenName;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DimenUtil;
import app.core.util.ErrorLogger;
import app.core.service.ForumRepository;
import app.core.common.BackgroundTask;
import app.core.helper.ColorBlender;
import app.core.common.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own search, swipe-refresh and scroll-gesture listener. The host activity must
 * implement ForumSelectedListener, or onAttach throws.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Application object, cast in onCreate. It holds the module, forum, theme, settings, analytics
     * and player managers used throughout.
     */
    private ApplicationContext appContext;
    /**
     * Set only when the host is MainActivity. It stays null otherwise, and then the toolbar and
     * player are left alone on scroll.
     */
    private MainActivity mainActivity;

    private String userName;
    private String userId;
    private String searchQuery;

    /**
     * Read from ARG_MODULE_ID. The module is looked up from it, and every forum call and launched
     * activity is keyed on it.
     */
    private long moduleId;
    private ForumModule module;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. Browse mode fetches topics for it, and the
     * new-topic screen receives it.
     */
    private String forumId;
    /**
     * Chooses which fetch LoadTopicsTask runs and whether stickies and announcements are added on
     * page 0. It also decides whether the new-thread item and the floating button appear.
     */
    DisplayMode displayMode;

    TopicAdapter adapter;
    TextView emptyView;
    MultiSwipeRefreshLayout swipeRefresh;
    ObservableListView listView;
    FloatingActionButton floatingButton;

    /**
     * Cleared when a page returns fewer than pageSize topics, or when the mode is StartedBy or
     * RepliedBy. While it is false, onScroll starts no more loads.
     */
    boolean hasMore = true;
    /**
     * True from a task's onPreExecute until its result is shown. onScroll will not start another
     * task while it is set.
     */
    boolean loading = false;
    /**
     * Index of the last page shown. The value -1 means none has been shown, so the next task asks
     * for page 0. Every reload resets it to -1.
     */
    int page = -1;
    /**
     * Passed to every paged fetch, and compared with the returned count to decide hasMore.
     */
    int pageSize = 20;

    SearchView searchView;
    private MenuItem searchMenuItem = null;

    /**
     * Recomputed from displayMode in onCreateOptionsMenu. onActivityCreated and the scroll
     * callback only show the button while it is true.
     */
    private boolean fabVisible = false;

    private View headerView;
    private View footerView;
    /**
     * Number of header views in the list, either 0 or 1. A list position minus this value gives
     * the adapter position.
     */
    int headerCount;

    /**
     * Kept on the fragment instance, so a recreated view can reuse a finished load instead of
     * fetching again.
     */
    LoadTopicsTask loadTask;

    /**
     * Used only to clear the swipe indicator one second after a pull.
     */
    final Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A missing argument bundle throws here, and the outer catch logs it, leaving the view
            // without listeners or data.
            Bundle bundle = this.getArguments();

            // Missing keys give 0 for the module id and null for the string fields.
            this.moduleId = bundle.getLong("ARG_MODULE_ID");
            this.userName = bundle.getString("ARG_USER_NAME");
            this.userId = bundle.getString("ARG_USER_ID");
            this.searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            this.appContext.moduleManager.setActiveModule(this.moduleId);
            this.module = this.appContext.forumManager.getModule(this.moduleId);

            // A missing display mode leaves displayMode null. No branch in LoadTopicsTask matches
            // null, so nothing is fetched and the empty text is shown.
            this.displayMode = (DisplayMode)bundle.getSerializable("ARG_DISPLAY_MODE");

            if (bundle.containsKey("ARG_FORUM_ID"))
                this.forumId = bundle.getString("ARG_FORUM_ID");

            // init view
            View view = this.getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            // Only a MainActivity or ForumSearchActivity host gets the spacer header.
            headerCount = 0;
            if (this.getActivity() instanceof ForumSearchActivity || this.getActivity() instanceof MainActivity) {
                headerCount = 1;
                // Extra dp under the action bar: 50 under MainActivity and 0 under
                // ForumSearchActivity. A further 4 dp is added in either case.
                int height = 0;
                if (this.getActivity() instanceof MainActivity) {
                    height = 50;
                }
                headerView = new View(this.getActivity());
                // The height is the action bar size plus the converted dp. For example, height + 4
                // is 54 dp under MainActivity and 4 dp under ForumSearchActivity, and the first
                // row starts below that.
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        getActionBarSize() + DimenUtil.dpToPx(appContext, height + 4)));
                // The header is never shorter than the action bar alone.
                headerView.setMinimumHeight(getActionBarSize());
                // Marked clickable, so the spacer handles touches on itself.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Sends up and down scroll gestures to onUpOrCancelMotionEvent, which hides or shows
            // the button, the toolbar and the player.
            listView.setScrollViewCallbacks(this);

            floatingButton = view.findViewById(R.id.float_action_button);
            // If the theme color fails to parse, the error is logged and the button keeps its
            // default colors.
            try {
                floatingButton.setColorNormal(Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor));
                // The pressed color is the normal color blended by 0.2 through ColorBlender.
                floatingButton.setColorPressed(ColorBlender.blend(Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }

            // Applies the current fabVisible without animation.
            if (fabVisible) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A signed-out user is sent to sign-in. Only a signed-in user reaches the
                    // new-topic screen.
                    if (!module.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        // Request code 4 is the code onActivityResult checks before reloading
                        // after a post.
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until the first load decides between rows and the empty text.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (this.appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts the header, so subtracting headerCount gives the adapter
                    // index. With one header, the first row at position 1 is adapter item 0.
                    ForumItem forumTopic = (ForumItem) parent.getItemAtPosition(position);
                    if (forumTopic.type == ForumItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });
            // Loads the next page when the user scrolls to the end of the list.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Once the last page or an unpaged list has been shown, scrolling fetches
                    // nothing more.
                    if (!hasMore) {
                        return;
                    }

                    // True when the last visible index reaches the end, counting the header and
                    // footer. For example, first visible 14 plus 7 visible equals a total of 21.
                    if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        // Needs an existing finished task, so nothing starts before the first load
                        // completes or while a load runs.
                        if (!loading && (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The loading footer is added once per view while more pages are expected. It is
            // removed when a page comes back short or the mode is unpaged, and a reset adds it back.
            // It holds no row, so it takes no taps.
            if (hasMore) {
                footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A loadTask that is already set means this fragment instance has loaded before and
            // only its view was recreated. The existing adapter is attached instead of fetching
            // again.
            if (loadTask != null) {
                // A task that is still running attaches the adapter itself in onPostExecute.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter, the list gets none and the empty text shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a screen started here with request code 4 that returns RESULT_FIRST_USER triggers
        // the reload.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Same reset as a refresh: page goes back to -1 so the next task asks for page 0, the
            // footer returns if a short page removed it, and paging is switched on again.
            page = -1;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement ForumSelectedListener, and the
            // exception is rethrown with the activity in its message.
            forumSelectedListener = (ForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the fragment the user can see handles the item. Returning false leaves it for other
        // fragments of the same activity.
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // info.position is a list position that includes the header. toggleSubscribe
                    // and shareTopic subtract headerCount themselves.
                    this.toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    this.shareTopic(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

                return super.onContextItemSelected(item);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        // mainActivity stays null under any other host.
        if (this.getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity)this.getActivity();
        }

        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The adapter index is the list position minus headerCount. A long press on the header
            // fails here, and the error is logged.
            ForumItem forumTopic = adapter.getItem(info.position - headerCount);
            if (forumTopic.title != null) {
                menu.setHeaderTitle(forumTopic.title);
            }

            this.getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscription needs a signed-in user, so the toggle is hidden otherwise.
            if (!module.isSignedIn()) {
                item.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // search menu
            searchMenuItem = menu.findItem(R.id.menu_search);
            int searchMode = this.appContext.settings.getSearchMode();
            if (searchMode == 1)
                searchMenuItem.setVisible(true);

            // The search field is wired up only when the user is signed in or guest search is
            // enabled, and the host is MainActivity. All other cases hide the item.
            if (module.isSignedIn() || module.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView)searchMenuItem.getActionView();

                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            // refresh menu
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            // new thread menu
            MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);

            // The new-thread item and the floating button both appear only in Browse mode.
            if (displayMode == DisplayMode.Browse) {
                newTopicItem.setVisible(true);
            } else {
                newTopicItem.setVisible(false);
            }

            if (displayMode == DisplayMode.Browse) {
                fabVisible = true;
            } else {
                fabVisible = false;
            }
            // Shows or hides the button without animation, to match the new fabVisible.
            if (fabVisible) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // set colors
            if (ColorUtil.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, refreshItem, R.color.white);

                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(this.appContext, newTopicItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, refreshItem, R.color.grey600);

                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(this.appContext, newTopicItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe toggle never appears in the options menu. It is offered from the row
            // context menu instead.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent view.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is running. A new load starts only when no task exists or
                // the last one has finished.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (displayMode == DisplayMode.Subscribed) {
                        // In subscribed mode, the module's subscribed topics are cleared from
                        // forumManager before the reload.
                        this.appContext.forumManager.clearSubscribedTopics(this.moduleId);
                    }

                    // Empties the shown rows and hides both views until the new page arrives.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Same reset as onRefresh and onActivityResult.
                    page = -1;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    hasMore = true;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;

            case R.id.menu_new_thread:
                // Same sign-in check as the floating button.
                if (!module.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    this.startActivityForResult(intent, 4);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled again every time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen tracking uses the ScreenName.FeedArticleView value.
        this.appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        // app_bar_search is looked up in the activity layout. When it is there, a tap on it
        // expands the search action view, and it is shown only when the search mode is 2.
        TextView searchText = getActivity().findViewById(R.id.app_bar_search);
        if (searchText != null) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // searchMenuItem is set in onCreateOptionsMenu.
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2)
                searchText.setVisibility(View.VISIBLE);
            else
                searchText.setVisibility(View.GONE);
        }

        // Makes sure this fragment's menu items are shown when it resumes.
        setMenuVisibility(true);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The indicator sits below the action bar plus 50 dp, moved further down by the start and
        // end margins.
        int top = getActionBarSize() + DimenUtil.dpToPx(getContext(), 50);
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + top, top + progressBarEndMargin);
        // Lets the pull gesture start from either the list or the empty text.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (this.appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query always opens ForumSearchActivity with the query. It does not filter
        // this list.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null) {
            // The field is collapsed once the query is handed off.
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onRefresh() {
        // The indicator is cleared after one second whether or not the load has finished. From
        // then on, the progress bar or footer shows the load state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Same reset as the refresh menu item, skipped while a load runs.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                this.appContext.forumManager.clearSubscribedTopics(this.moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the button with animation, and scrolling down shows it. Each happens
        // only when the button is allowed and not already in that state.
        if (scrollState == ScrollState.UP) {
            if (fabVisible) {
                if (!floatingButton.isHidden()) {
                    floatingButton.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible) {
                if (floatingButton.isHidden()) {
                    floatingButton.show(true);
                }
            }
        }

        // Under MainActivity, the toolbar and player follow the same scroll direction.
        if (this.mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (this.mainActivity.isToolbarShown()) {
                    this.mainActivity.hideToolbar(null);
                    this.appContext.playerManager.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!this.mainActivity.isToolbarShown()) {
                    this.mainActivity.showToolbar(null);
                    this.appContext.playerManager.show();
                }
            }
        }
    }

    /**
     * Called once searchView is taken from the search item. It binds the activity's searchable
     * configuration and routes submit and close events to this fragment.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // The searchable information is looked up for the host activity's component.
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * forumId is the forum that openForumAt passes in. Leaf forums open another topic
     * list. Categories and forums that are the parent of another forum open ForumBrowseFragment.
     * Both are pushed on the parent fragment's child manager, so this fragment must be nested.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumModule module = this.appContext.forumManager.getModule(moduleId);
            ForumData forum = this.appContext.forumManager.getForum(moduleId, forumId);

            // An unknown forum id does nothing.
            if (forum == null) {
                return;
            }

            boolean hasSubForums = false;

            // A category skips the scan and counts as having no sub-forums.
            if (forum.isCategory) {
                hasSubForums = false;

                // check whether any forum of the module has this one as parent
            } else {
                // A forum has sub-forums when any forum of the module names it as its parent. The
                // scan stops at the first match.
                for (ForumData f : module.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // Leaf forums, which are neither categories nor parents, open a new topic list in
            // Browse mode.
            if ((!forum.isCategory && !hasSubForums) || forumId == currentForumId) {
                // open topic list
                Fragment fragment = new ForumTopicFragment();

                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

                fragment.setArguments(bundle);

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // open new browse
                Fragment fragment = new ForumBrowseFragment();

                Bundle bundle = new Bundle();
                // ForumBrowseFragment is given its ids under the keys ForumId and ModuleId, not
                // the ARG_ keys this fragment reads.
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);

                fragment.setArguments(bundle);

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    private void openForumAt(int position) {
        try {
            ForumItem forumTopic = adapter.getItem(position);
            // Only Forum rows get here, and those come only from subscribed forums on the first
            // Subscribed page.
            openForum(moduleId, forumTopic.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    private void openTopicAt(int position) {
        try {
            ForumItem topic = adapter.getItem(position);
            // Missing items and non-topic rows are ignored.
            if (topic == null) return;
            if (topic.type != ForumItem.ItemType.Topic) return;

            // The chosen item is stored in forumSession before the listener is called.
            appContext.forumSession.selectedItem = topic;
            forumSelectedListener.onForumSelected(moduleId, topic.forumId, topic.topicId);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Loads one page. doInBackground fills the list fields, and onPostExecute turns them into rows
     * and updates page, hasMore and loading. Each load uses a new instance, so the fields start
     * null and succeeded starts true.
     */
    private class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        private List<ForumData> forums;
        private List<TopicData> topics;
        private List<TopicData> stickyTopics;
        private List<TopicData> announcementTopics;
        /**
         * Only StartedBy and RepliedBy overwrite these from the result object. Every other mode
         * leaves succeeded true.
         */
        private boolean succeeded = true;
        private String errorMessage;

        @Override
        public void onPreExecute() {
            loading = true;

            // The full progress bar shows only when there are no rows yet. Later pages rely on the
            // footer.
            if (adapter == null || adapter.getCount() == 0)
                showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page is -1 before the first load, so the first request is for page 0.
                int pageIndex = page + 1;

                // The config and the user info are fetched only when the module does not have them
                // yet.
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (module.userInfo == null) {
                    // Stored credentials from forumAuth are used only when forumManager is not
                    // already authorized.
                    if (!appContext.forumManager.isAuthorized()) {
                        String user = appContext.forumAuth.getPrimaryPermission(module);
                        String password = appContext.forumAuth.getSecondaryPermission(module);

                        appContext.forumManager.authorize(user, password);
                    }

                    appContext.forumManager.loadUserInfo(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // The TOP and ANN lists are fetched only with page 0, into stickyTopics and
                    // announcementTopics. The empty kind fetches the regular topics.
                    if (pageIndex == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndex, pageSize);
                    // Subscribed forums are synced and fetched only with page 0. They become Forum
                    // rows above the topics.
                    if (pageIndex == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // Unpaged mode: the whole list arrives at once with a success flag and a
                    // message. hasMore is cleared so scrolling asks for nothing more.
                    ForumRepository.ListResult<List<TopicData>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumRepository.ListResult<List<TopicData>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // Any exception makes the task return false, and onPostExecute then shows the
                // standard error toast.
                ErrorLogger.logError(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have left its activity by the time the load returns. In that
                // case no views or resources are touched.
                if (!isAdded()) return;

                // A failed StartedBy or RepliedBy result shows the server message, if there is
                // one, and keeps any rows already shown.
                if (!succeeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                } else {

                    if (result != null && result) {
                        // check null
                        if (topics == null && forums == null) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loading = false;
                            hideProgressBar();
                        } else {

                            // page advances only after a successful fetch, so a failed request is
                            // asked again at the same index.
                            page++;

                            // first page: put sticky and announcement topics on top
                            if (page == 0) {
                                if (stickyTopics != null && stickyTopics.size() > 0) {
                                    for (TopicData topic : stickyTopics) {
                                        if (topic.isDeleted) {
                                            continue;
                                        } else {
                                            topic.isSticky = true;
                                            topics.add(0, topic);
                                        }
                                    }
                                }

                                if (announcementTopics != null && announcementTopics.size() > 0) {
                                    for (TopicData topic : announcementTopics) {
                                        if (topic.isDeleted) {
                                            continue;
                                        } else {
                                            topic.isAnnouncement = true;
                                            topics.add(0, topic);
                                        }
                                    }
                                }
                            } // end if page

                            // build forum item list
                            List<ForumItem> items = new ArrayList<>();
                            // Forum rows come before topic rows. Only the id, the name and the
                            // new-post flag are copied.
                            if (forums != null && forums.size() > 0) {
                                for (ForumData forum : forums) {
                                    ForumItem item = new ForumItem();
                                    item.type = ForumItem.ItemType.Forum;
                                    item.forumId = forum.id;
                                    item.forumName = forum.name;

                                    String icon = forum.logoUrl;
                                    item.hasNewPost = forum.hasNewPost;
                                    boolean protect = forum.isProtected;

                                    items.add(item);
                                }
                            }

                            // Each topic becomes a Topic row that carries the fields the row view
                            // and the context menu read.
                            for (TopicData topic : topics) {
                                ForumItem item = new ForumItem();
                                item.type = ForumItem.ItemType.Topic;
                                item.forumId = topic.forumId;
                                item.topicId = topic.topicId;
                                item.title = topic.title;
                                item.isSticky = topic.isSticky;
                                item.isAnnouncement = topic.isAnnouncement;
                                item.isClosed = topic.isClosed;
                                item.isDeleted = topic.isDeleted;
                                item.replyCount = topic.replyCount;
                                item.hasNewPost = topic.hasNewPost;
                                item.viewCount = topic.viewCount;
                                item.authorDisplayName = topic.authorDisplayName;
                                item.authorName = topic.authorName;
                                item.authorLoginName = topic.authorLoginName;
                                item.likeCount = topic.likeCount;
                                item.lastReplyTime = topic.lastReplyTime;
                                item.postTime = topic.postTime;
                                item.shortContent = topic.shortContent;
                                item.avatarUrl = topic.avatarUrl;
                                item.isSubscribed = topic.isSubscribed;
                                item.canClose = topic.canClose;
                                item.canDelete = topic.canDelete;
                                item.canStick = topic.canStick;
                                item.canMove = topic.canMove;
                                boolean canBan = topic.canBan;
                                item.canApprove = topic.canApprove;
                                item.isApproved = topic.isApproved;
                                item.canRename = topic.canRename;

                                items.add(item);
                            }

                            // The first page creates the adapter with the card layout for the
                            // theme. Later pages are appended to it.
                            if (adapter == null) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                                } else {
                                    adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                                }

                                listView.setAdapter(adapter);
                            } else {
                                adapter.addAll(items);

                                // A recreated view has no adapter yet, so the existing one is
                                // attached to it.
                                if (listView.getAdapter() == null) {
                                    listView.setAdapter(adapter);
                                }
                            }

                            // The count includes the added stickies and announcements. With
                            // pageSize 20, 15 regular topics plus 5 stickies make 20 and paging
                            // continues, while 13 in total ends it.
                            if (topics.size() < pageSize) {
                                hasMore = false;
                            }

                            // The footer is removed once no more pages are expected.
                            if (!hasMore) {
                                listView.removeFooterView(footerView);
                            }

                            if (adapter != null && adapter.getCount() != 0) {
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            if (page == 0) {
                                // The first page scrolls to the first row below the header.
                                listView.setSelectionAfterHeaderView();
                            }

                            loading = false;
                            hideProgressBar();
                        }
                    } else {
                        // Reached when doInBackground caught an exception and returned false.
                        Toast.makeText(ForumTopicFragment.this.getActivity(), getString(R.string.standard_error_message),
                                Toast.LENGTH_LONG).show();
                        // Rows already loaded stay visible, and only an empty list shows the empty view.
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        loading = false;
                        hideProgressBar();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Renders the two kinds of row. Forum rows use the browse card layout for the theme, and Topic
     * rows use the layout id passed as resId.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        private ApplicationContext appContext;
        LayoutInflater inflater;

        int layoutResId;

        public TopicAdapter(Context context, int resource, List<ForumItem> objects, int resId) {
            super(context, resource, objects);

            // Theme checks and resource colors use the application object, whatever context is
            // passed in.
            this.appContext = (ApplicationContext)context.getApplicationContext();
            layoutResId = resId;
            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, so the list recycles Forum rows only into Forum rows and Topic rows
            // only into Topic rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumItem forumTopic = adapter.getItem(position);
            // The ordinal of the item type is the view type, so it must stay below
            // getViewTypeCount.
            return forumTopic.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                // reuse views

                try {
                    // A null convertView gets a new row and ViewHolder. A recycled row gets its
                    // holder back from the tag.
                    if (rowView == null) {
                        // configure view holder
                        if (this.appContext.themeManager.isDarkTheme()) {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = rowView.findViewById(R.id.icon);
                        holder.forumItemTitle = rowView.findViewById(R.id.title);

                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder) rowView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // set card title
                    holder.forumItemTitle.setText(item.forumName);

                    // set colors
                    if (this.appContext.themeManager.isDarkTheme()) {
                        // The title and icon are bright when read state is not supported, the user
                        // is signed out, or the forum has new posts. Otherwise they are dimmed to
                        // the footer color.
                        if (!module.supportsReadStatus() || !module.isSignedIn() || item.hasNewPost) {
                            holder.forumItemTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            holder.forumItemTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                    } else {
                        if (!module.supportsReadStatus() || !module.isSignedIn() || item.hasNewPost) {
                            holder.forumItemTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_title));
                        } else {
                            holder.forumItemTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                }
            } else {
                // reuse views

                try {
                    if (rowView == null) {
                        // configure view holder
                        rowView = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = rowView.findViewById(R.id.topictitle);
                        holder.replyNum = rowView.findViewById(R.id.reply_num);
                        holder.replyIcon = rowView.findViewById(R.id.reply_icon);
                        holder.breaker = rowView.findViewById(R.id.breaker);
                        holder.likeNum = rowView.findViewById(R.id.like_num);
                        holder.likeIcon = rowView.findViewById(R.id.like_icon);
                        holder.breaker3 = rowView.findViewById(R.id.breaker3);
                        holder.viewNum = rowView.findViewById(R.id.view_num);
                        holder.viewIcon = rowView.findViewById(R.id.view_icon);
                        holder.breaker2 = rowView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = rowView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = rowView.findViewById(R.id.topicauthor);
                        holder.shortContent = rowView.findViewById(R.id.shortcontent);
                        holder.topicTime = rowView.findViewById(R.id.topictime);
                        holder.userIcon = rowView.findViewById(R.id.usericon);
                        holder.stickyIcon = rowView.findViewById(R.id.topic_sticky);
                        holder.annIcon = rowView.findViewById(R.id.topic_ann);
                        holder.closeIcon = rowView.findViewById(R.id.close);
                        holder.forumNameLayout = rowView.findViewById(R.id.forumtitle_lay);
                        holder.forumName = rowView.findViewById(R.id.forumtitle);

                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder) rowView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // set colors
                    if (this.appContext.themeManager.isDarkTheme()) {
                        // Same read-state rule as forum rows, applied to the topic title only.
                        if (!module.supportsReadStatus() || !module.isSignedIn() || item.hasNewPost) {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                    } else {
                        if (!module.supportsReadStatus() || !module.isSignedIn() || item.hasNewPost) {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                        } else {
                            holder.topicTitle.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                    }

                    // set card title
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);

                    if (this.appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from display name to name to login name. If none is
                    // set, the text is empty.
                    String authorName = item.authorDisplayName;
                    if (authorName == null)
                        authorName = item.authorName;
                    if (authorName == null)
                        authorName = item.authorLoginName;
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // A count of zero hides both the number and its icon. Replies and views follow
                    // the same rule.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // breaker3 follows only the like count.
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The last reply time is preferred over the post time. A date from today shows
                    // as a time and an older one as a date, both in the device time zone.
                    Date date = item.lastReplyTime;
                    if (date == null)
                        date = item.postTime;
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtil.isSameDay(date, new Date())) {
                            holder.topicTime.setText(DateUtil.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtil.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays visible even without a date, so it always counts
                        // toward the breakers below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // shortcontent
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // user icon
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        holder.userIcon.setImageURI(Uri.parse(item.avatarUrl));
                    } else {
                        if (this.appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // close icon
                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    // sticky icon
                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    // ann icon
                    if (item.isAnnouncement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // hide breakers first
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    // change breaker
                    int count = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon reflects isSubscribed, which toggleSubscribe and
                    // SubscribeTask change.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                }
            }

            return rowView;
        }
    }

    /**
     * One holder type serves both kinds of row. Topic rows fill the topic fields, while Forum rows
     * fill only forumItemTitle and forumIcon. The holder is stored in the row's tag.
     */
    private class ViewHolder {
        // topic
        TextView topicTitle;
        TextView topicAuthor;
        TextView replyNum;
        ImageView replyIcon;
        ImageView breaker;
        TextView likeNum;
        ImageView likeIcon;
        ImageView breaker3;
        TextView viewNum;
        ImageView viewIcon;
        ImageView breaker2;
        TextView topicTime;
        ImageView stickyIcon;
        ImageView annIcon;
        TextView shortContent;
        SimpleDraweeView userIcon;
        ImageView closeIcon;
        ImageView subscribeIcon;
        TextView forumName;
        RelativeLayout forumNameLayout;

        // forum
        TextView forumItemTitle;
        ImageView forumIcon;
    }

    /**
     * Toggles subscription for the topic at a list position. onPreExecute resolves the item and
     * cancels for rows that are not topics, doInBackground flips isSubscribed and calls the
     * matching forum action, and onPostExecute reports a failure.
     */
    private class SubscribeTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        ForumItem item;
        int position;

        public SubscribeTask(int position) {
            super();
            // A list position that includes the header. headerCount is subtracted when the adapter
            // is read.
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBar();

            try {
                item = adapter.getItem(position - headerCount);
                // Missing items or rows that are not topics cancel the task and hide the progress
                // bar again.
                if (item == null || item.type != ForumItem.ItemType.Topic) {
                    this.cancel(false);
                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the call, to match the icon that toggleSubscribe has
                // already changed.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            hideProgressBar();

            // A null or unsuccessful result shows the server message when there is one, and the
            // standard error otherwise.
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps a list position to its child view on screen, or returns null when that row is scrolled
     * off. With first visible position 3, position 5 is child 2.
     */
    private View getItemView(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }

            int wantedChild = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(wantedChild);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

        return null;
    }

    private void toggleSubscribe(int position) {
        try {
            // The icon on the visible row flips at once, and the task then sends the change.
            ForumItem item = adapter.getItem(position - headerCount);
            if (item.isSubscribed) {
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            // The list position is passed as given. The task subtracts headerCount itself.
            new SubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    private void shareTopic(int position) {
        try {
            ForumItem topic = adapter.getItem(position - headerCount);
            if (topic == null) return;
            if (topic.type != ForumItem.ItemType.Topic) return;

            // The shared text is the title, a blank line, then the topic URL built by
            // ForumRepository.
            String url = ForumRepository.getTopicUrl(module, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            intent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Activities that contain this fragment must implement this interface
     * to be told which topic was selected.
     *
     * @param moduleId
     * @param forumId
     * @param topicId
     */
    public interface ForumSelectedListener {
        /**
         * Receives the module, forum and topic ids of a tapped topic row.
         */
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Set in onAttach from the host activity. openTopicAt calls it.
     */
    private ForumSelectedListener forumSelectedListener;

    /**
     * Sets the progress bar to GONE when its fade-out ends, so the bar stays visible while the
     * animation plays.
     */
    public class ProgressBarHider implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressBarHider(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private void showProgressBar() {
        try {
            // Throws if the view is gone, and the error is logged. hideProgressBar checks for a
            // view first.
            ProgressBar pBar = getView().findViewById(R.id.progress);
            pBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    private void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar pbar = getView().findViewById(R.id.progress);
                // The bar fades out first, and ProgressBarHider then sets it to GONE.
                Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeout.setAnimationListener(new ProgressBarHider(pbar));
                pbar.startAnimation(fadeout);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        // Reads the theme's actionBarSize in pixels, or -1 when the attribute is not defined.
        int actionBarSize = typedArray.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled once the value has been read.
        typedArray.recycle();

        return actionBarSize;
    }
}
