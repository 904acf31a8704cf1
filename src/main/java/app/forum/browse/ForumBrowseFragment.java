/*
 * Shows one level of a forum module's board tree as a list and navigates deeper when a row is
 * tapped. onActivityCreated reads the module id and an optional forum id from the arguments, then
 * builds the list with a spacer header. It starts LoadTask unless this instance already has one,
 * and a finished task's adapter is simply rebound. LoadTask fetches config and forums in the
 * background only when none are cached; onPostExecute then keeps the forums whose parentId equals
 * forumId and binds them through ForumItemAdapter. A tap opens a URL, a nested ForumBrowseFragment
 * or a ForumTopicFragment in the parent's child manager, while menu or swipe refresh clears cached
 * data so the next task fetches again.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.donate.funds.search.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumData;
import app.core.data.forum.ForumModule;
import app.core.constant.types.DisplayMode;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.feeditem.helper.TextUtil;
import app.core.util.ColorUtil;
import app.core.util.DimenUtil;
import app.core.util.ErrorLogger;

/**
 * Acts as its own swipe-refresh, scroll, query-text and search-close listener; the fields below
 * are shared by the lifecycle callbacks, the inner LoadTask and the adapter.
 */
public class ForumBrowseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public ApplicationContext appContext;
    public long moduleId;
    public MultiSwipeRefreshLayout refreshLayout;
    public List<ForumData> items;
    public View headerView;
    public ObservableListView listView;
    public TextView emptyView;
    public final Handler handler = new Handler();
    public ForumModule moduleData;
    public LoadTask loadTask;
    public Module module;
    /**
     * "-1" is the parentId that top-level forums are matched against; LoadTask may replace it with
     * a detected root id when nothing matches.
     */
    public String forumId = "-1";
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Index into the adapter, already shifted down by one for the header row.
     */
    public int selectedIndex;
    /**
     * Stays null at the top level, and updateTitle then falls back to the module name.
     */
    public ForumData selectedForum = null;
    public MainActivity mainActivity;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 if it is not defined, since -1
     * is the default passed; recycle runs in finally so the TypedArray is released even when the
     * lookup throws.
     */
    public int getActionBarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attrs);
        try {
            result = a.getDimensionPixelSize(0, -1);
        } finally {
            a.recycle();
        }
        return result;
    }

    /**
     * The cast is done only to fail at attach time with a ClassCastException that names the host
     * activity; the listener itself is not stored.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ForumBrowseFragment.ForumSelectionListener listener = (ForumBrowseFragment.ForumSelectionListener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Starts the fast fade and lets FadeOutListener hide the bar when it ends; if the view is
     * already gone, for example when LoadTask finishes after the view was destroyed, nothing
     * happens.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new ForumBrowseFragment.FadeOutListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * A forum with a non-empty valid URL opens as a link; any other row goes to openForum, with
     * this fragment's forumId passed as the current one so openForum can tell a tap on the forum
     * already shown.
     */
    public final void openItem(int position) {
        ForumData forum = this.adapter.getItem(position);

        try {
            if (forum.url != null && forum.url.length() > 0 && URLUtil.isValidUrl(forum.url)) {
                this.appContext.openUrl(forum.url);
            } else {
                this.openForum(this.moduleId, forum.id, this.forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Uses the selected forum's name, or the module name at the top level, and colors the whole
     * span with a title color derived from the action bar background so it contrasts with it;
     * exceptions with a null message are swallowed without logging.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (this.selectedForum == null) {
                s = new SpannableString(TextUtil.localizeName(this.appContext, this.module.getName()));
            } else {
                s = new SpannableString(TextUtil.localizeName(this.appContext, this.selectedForum.name));
            }

            s.setSpan(new ForegroundColorSpan(ColorUtil.getTitleColor(Color.parseColor(this.appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.logError(ex);
            }
        }

    }

    /**
     * The arguments must be read before LoadTask runs, because its filtering depends on moduleData
     * and forumId.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = this.getArguments();
            this.moduleId = args.getLong("ModuleId");
            this.module = this.appContext.moduleManager.getModule(this.moduleId);
            this.moduleData = this.appContext.forumManager.getModule(this.moduleId);
            // Without a ForumId argument the fragment shows the top level.
            if (args.containsKey("ForumId")) {
                this.forumId = args.getString("ForumId");
                this.selectedForum = this.appContext.forumManager.getForum(this.moduleId, this.forumId);
            } else {
                this.forumId = "-1";
                this.selectedForum = null;
            }

            View view = this.getView();
            this.listView = view.findViewById(R.id.list);
            this.headerView = new View(this.getActivity());
            // The header is an empty spacer, so the first row starts below the action bar and the
            // extra band; for example, an actionBarSize of 112px plus 54dp at density 2.0 (108px)
            // gives a 220px header.
            int headerHeight = this.getActionBarHeight() + DimenUtil.dpToPx(this.appContext, 54);
            this.headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
            this.headerView.setMinimumHeight(this.getActionBarHeight());
            this.headerView.setClickable(true);
            // Adding the header moves every adapter position up by one, which the click listener
            // below undoes.
            this.listView.addHeaderView(this.headerView);
            // The list and the empty text both stay hidden until a finished load decides which one
            // to show.
            this.listView.setVisibility(View.GONE);
            this.listView.setScrollViewCallbacks(this);
            this.emptyView = view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has a header view, so positions are shifted by one
                    ForumBrowseFragment.this.selectedIndex = position - 1;
                    ForumBrowseFragment.this.openItem(ForumBrowseFragment.this.selectedIndex);
                }
            });
            // A finished task from before means this instance already holds its data, so its
            // adapter is rebound and the list or the empty text is shown without fetching; a task
            // still running binds in its own onPostExecute; with no task, a fresh one starts.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                this.loadTask = new ForumBrowseFragment.LoadTask();
                this.loadTask.execute(new Void[0]);
            }

            this.setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Searchable info comes from the host activity's component. Without a SearchManager the view
     * is still usable, because onQueryTextSubmit below handles a submitted query.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());

                searchView.setSearchableInfo(info);
            }

            // Submitted queries and closes are routed to this fragment's onQueryTextSubmit and
            // onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * The host must be a MainActivity or the cast throws; setHasOptionsMenu is needed for
     * onCreateOptionsMenu to be called at all.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.mainActivity = (MainActivity)this.getActivity();
        this.appContext = (ApplicationContext)this.getActivity().getApplicationContext();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            if (this.appContext.settings.getSearchMode() == 1) {
                this.searchMenuItem.setVisible(true);
            }

            // Search is hidden only when guests may not search and the user is not signed in,
            // whatever the search mode; in every other case the action view is fetched and
            // configured, so searchView stays null while search is hidden.
            if (!this.moduleData.isGuestSearchEnabled() && !this.moduleData.isSignedIn()) {
                this.searchMenuItem.setVisible(false);
            } else {
                this.searchMenuItem.setVisible(true);
                this.searchView = (SearchView)this.searchMenuItem.getActionView();
                this.setupSearchView();
            }

            // A white icon color tints both icons white. Any other value tints them grey600.
            if (ColorUtil.getContrastColor(this.appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, refreshItem, R.color.white);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, this.searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, refreshItem, R.color.grey600);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, this.searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Created by LoadTask.onPostExecute and replaced on each load; null until the first load
     * finishes.
     */
    public ForumBrowseFragment.ForumItemAdapter adapter;

    /**
     * Inflated without a parent, so no layout params from the container are applied to the root
     * view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * Called by LoadTask.onPreExecute; fadeOutProgress hides the bar again once the load ends.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Clearing the cache, the stored data and the in-memory list forces LoadTask to fetch again,
     * because it loads only when forums is null or empty. Both happen only when no task is
     * running. The super result is returned, so the item is not consumed here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                this.appContext.forumManager.clearCache(this.moduleId);
                this.appContext.forumManager.clearStoredData(this.moduleId);
                this.moduleData.forums = null;
                this.loadTask = new ForumBrowseFragment.LoadTask();
                this.loadTask.execute(new Void[0]);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An unknown forum id returns without navigating. A non-category forum counts as having
     * sub-forums if any forum's parentId equals its id. Categories and forums with children open a
     * nested browse fragment, unless the id is the forum already shown. Everything else opens the
     * topic list. Example: LoadTask puts a non-category selected forum at the top of its own list,
     * so tapping that row passes its own id as both forumId and currentForumId, skips the nested
     * branch and opens its topics.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        ForumModule moduleData = this.appContext.forumManager.getModule(moduleId);
        ForumData forumData = this.appContext.forumManager.getForum(moduleId, forumId);
        if (forumData == null) {
            return;
        }
        boolean hasSubForums = false;
        if (!forumData.isCategory) {
            for (ForumData subBoard : moduleData.forums) {
                if (subBoard.parentId.equals(forumId)) {
                    hasSubForums = true;
                    break;
                }
            }
        }

        if (forumData.isCategory || hasSubForums) {
            if (!TextUtils.equals(currentForumId, forumId)) {
                FragmentTransaction ft = null;
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                // Both transactions go through the parent fragment's child manager into
                // forum_browse_root_frame, so this fragment must sit inside a parent holding that
                // frame; the back-stack entry lets back return to the previous level, and
                // commitAllowingStateLoss commits even after state has been saved.
                ft = this.getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment,  "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
                return;
            }
        }

        FragmentTransaction ft = null;
        Fragment fragment = new ForumTopicFragment();
        Bundle args = new Bundle();
        args.putString("ARG_FORUM_ID", forumId);
        args.putLong("ARG_MODULE_ID", moduleId);
        // The display mode is passed as a Serializable extra.
        args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        fragment.setArguments(args);
        ft = this.getParentFragment().getChildFragmentManager().beginTransaction();
        ft.replace(R.id.forum_browse_root_frame, fragment,  "ForumTopicFragment");
        ft.addToBackStack("ForumTopicFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    public void onPause() {
        super.onPause();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each browse level sets the title and menu again on resume, so popping back to this fragment
     * restores its own forum name; the search text in the activity's app bar expands the search
     * menu item and is shown only in search mode 2.
     */
    public void onResume() {
        super.onResume();

        try {
            this.setMenuVisibility(true);
            this.updateTitle();
            TextView txtSearch = this.getActivity().findViewById(R.id.app_bar_search);
            txtSearch.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    ForumBrowseFragment.this.searchMenuItem.expandActionView();
                }
            });
            if (this.appContext.settings.getSearchMode() == 2) {
                txtSearch.setVisibility(View.VISIBLE);
            } else {
                txtSearch.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Left empty; the toolbar reacts only when a gesture ends, in onUpOrCancelMotionEvent.
     */
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    public void onDownMotionEvent() {
    }

    /**
     * When a gesture ends, scrolling up hides the toolbar and the player and scrolling down shows
     * them; the isToolbarShown checks keep each call from repeating while the toolbar is already
     * in that state.
     */
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (this.mainActivity.isToolbarShown()) {
                this.mainActivity.hideToolbar(null);
                this.appContext.playerManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN && !this.mainActivity.isToolbarShown()) {
            this.mainActivity.showToolbar(null);
            this.appContext.playerManager.show();
        }

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.refreshLayout = view.findViewById(R.id.swipe_container);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Both the list and the empty text can start a pull, so refresh works whichever of the two
        // is visible.
        this.refreshLayout.setSwipeableChildren(new int[]{R.id.list, R.id.empty});
        int progressBarStartMargin = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed below the action bar plus 50dp, shifted by the start and end
        // margins; for example, a 112px bar at density 2.0 gives 212px before the margins are
        // added.
        int spinnerOffset = this.getActionBarHeight() + DimenUtil.dpToPx(this.getContext(), 50.0F);
        this.refreshLayout.setProgressViewOffset(false, spinnerOffset + progressBarStartMargin, spinnerOffset + progressBarEndMargin);
        if (this.appContext.themeManager.isDarkTheme()) {
            this.refreshLayout.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        } else {
            this.refreshLayout.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }

    }

    /**
     * The swipe spinner is dismissed after one second whatever happens to the load, since the
     * progress bar tracks the real work. The cache is cleared even while a task runs, and a new
     * task starts only when an earlier one exists and has finished.
     */
    public void onRefresh() {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                ForumBrowseFragment.this.refreshLayout.setRefreshing(false);
            }
        }, 1000L);

        try {
            this.appContext.forumManager.clearCache(this.moduleId);
            this.appContext.forumManager.clearStoredData(this.moduleId);
            this.moduleData.forums = null;
            if (this.loadTask != null && this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                this.loadTask = new ForumBrowseFragment.LoadTask();
                this.loadTask.execute(new Void[0]);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Returning false lets SearchView apply its default close behavior.
     */
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Hands the query and the module id to ForumSearchActivity, collapses the expanded search item
     * so the field closes, and returns true to mark the submit as handled.
     */
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(intent);
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Hides the progress bar once the fade ends, so it is also removed from layout rather than
     * only faded.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Binds ForumData rows into the item layout given to the constructor; the list passed in is
     * stored both here and in the ArrayAdapter base, so the fragment's items list is the one
     * displayed.
     */
    public class ForumItemAdapter extends ArrayAdapter<ForumData> {
        public ApplicationContext appContext;
        public int itemLayout;
        public List<ForumData> items;
        public LayoutInflater inflater;

        public ForumItemAdapter(Context context, int textViewResourceId, List<ForumData> objects, int layout) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.items = objects;
            this.itemLayout = layout;
            this.inflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ForumBrowseFragment.ViewHolder holder;
                // Rows are recycled: a new row is inflated and its views cached in a ViewHolder
                // tag only when no convertView is supplied.
                if (convertView == null) {
                    convertView = this.inflater.inflate(this.itemLayout, null, false);
                    holder = new ForumBrowseFragment.ViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ForumBrowseFragment.ViewHolder)convertView.getTag();
                }

                ForumData forum = this.items.get(position);
                holder.titleView.setText(forum.name);
                if (this.appContext.themeManager.isDarkTheme()) {
                    // A row is dimmed to the footer color only when the module has permissions,
                    // the user is signed in and the forum is not accessible; for example, a
                    // signed-out user sees every row in the title color.
                    if (!ForumBrowseFragment.this.moduleData.hasPermissions() || !ForumBrowseFragment.this.moduleData.isSignedIn() || forum.accessible) {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                } else if (!ForumBrowseFragment.this.moduleData.hasPermissions() || !ForumBrowseFragment.this.moduleData.isSignedIn() || forum.accessible) {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_title));
                } else {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_footer));
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's title and icon views in its tag so getView avoids repeated lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Has no methods; onAttach checks only that the host activity implements it.
     */
    public interface ForumSelectionListener {
    }

    /**
     * Loads a module's forum list: onPreExecute hides the empty text and shows progress,
     * doInBackground fetches when needed, and onPostExecute filters and binds the rows.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Boolean> {
        public LoadTask() {
        }

        public void onPreExecute() {
            ForumBrowseFragment.this.emptyView.setVisibility(View.GONE);
            ForumBrowseFragment.this.showProgress();
        }

        public Boolean doInBackground(Void... params) {
            try {
                // Fetching happens only when nothing is cached, which is why refresh sets forums
                // to null. Config is loaded only when missing. The manager signs in with the saved
                // user name and password before the config is loaded, and only if it has not
                // done so yet.
                if (ForumBrowseFragment.this.moduleData.forums == null || ForumBrowseFragment.this.moduleData.forums.size() == 0) {
                    ForumBrowseFragment.this.appContext.forumManager.initModule(ForumBrowseFragment.this.moduleId);
                    if (ForumBrowseFragment.this.moduleData.config == null) {
                        if (!ForumBrowseFragment.this.appContext.forumManager.isAuthorized()) {
                            String user = ForumBrowseFragment.this.appContext.forumAuth.getPrimaryPermission(ForumBrowseFragment.this.moduleData);
                            String password = ForumBrowseFragment.this.appContext.forumAuth.getSecondaryPermission(ForumBrowseFragment.this.moduleData);
                            ForumBrowseFragment.this.appContext.forumManager.authorize(user, password);
                        }

                        ForumBrowseFragment.this.appContext.forumManager.loadConfig(ForumBrowseFragment.this.moduleId);
                    }

                    ForumBrowseFragment.this.appContext.forumManager.loadForums(ForumBrowseFragment.this.moduleId);
                }

                // True means nothing threw, including when the cached forums made fetching
                // unnecessary.
                return true;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return false;
            }
        }

        /**
         * Rebuilds items in place. A non-category selected forum goes first so its own topics can
         * be opened from this list, followed by every forum whose parentId equals forumId.
         */
        public void onPostExecute(Boolean result) {
            if (result != null && result) {
                try {
                    if (ForumBrowseFragment.this.items == null) {
                        ForumBrowseFragment.this.items = new ArrayList<>();
                    } else {
                        ForumBrowseFragment.this.items.clear();
                    }

                    if (ForumBrowseFragment.this.selectedForum != null && !ForumBrowseFragment.this.selectedForum.isCategory) {
                        ForumBrowseFragment.this.items.add(ForumBrowseFragment.this.selectedForum);
                    }

                    for (ForumData forum : ForumBrowseFragment.this.moduleData.forums) {
                        if (forum.parentId.equals(ForumBrowseFragment.this.forumId)) {
                            ForumBrowseFragment.this.items.add(forum);
                        }
                    }

                    // No forum under the root id: use the first forum whose parent is not in the list as root
                    if (ForumBrowseFragment.this.forumId.equals("-1") && ForumBrowseFragment.this.moduleData.forums.size() > 0 && ForumBrowseFragment.this.items.size() == 0) {
                        for (ForumData forum : ForumBrowseFragment.this.moduleData.forums) {
                            boolean hasParent = false;
                            for (ForumData parentForum : ForumBrowseFragment.this.moduleData.forums) {
                                if (forum.parentId.equals(parentForum.id)) {
                                    hasParent = true;
                                    break;
                                }
                            }

                            if (!hasParent) {
                                ForumBrowseFragment.this.forumId = forum.parentId;
                                for (ForumData theForum : ForumBrowseFragment.this.moduleData.forums) {
                                    if (theForum.parentId.equals(ForumBrowseFragment.this.forumId)) {
                                        ForumBrowseFragment.this.items.add(theForum);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A new adapter is made on every load; rows come from forum_browse_item
                    // through the getView override.
                    ForumBrowseFragment.this.adapter = new ForumBrowseFragment.ForumItemAdapter(ForumBrowseFragment.this.appContext, R.layout.forum_browse, ForumBrowseFragment.this.items, R.layout.forum_browse_item);
                    ForumBrowseFragment.this.listView.setAdapter(ForumBrowseFragment.this.adapter);
                    if (ForumBrowseFragment.this.adapter != null && ForumBrowseFragment.this.adapter.getCount() != 0) {
                        ForumBrowseFragment.this.emptyView.setVisibility(View.GONE);
                        ForumBrowseFragment.this.listView.setVisibility(View.VISIBLE);
                    } else {
                        ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                    ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                    Toast.makeText(ForumBrowseFragment.this.appContext, ForumBrowseFragment.this.appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                Toast.makeText(ForumBrowseFragment.this.appContext, ForumBrowseFragment.this.appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs on every outcome, so the progress bar never stays visible after a load.
            ForumBrowseFragment.this.fadeOutProgress();
        }

        public void onProgressUpdate(Void... progress) {
        }
    }
}
