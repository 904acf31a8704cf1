/*
 * Shows a paged list of forum conversations for one module, fetching pages of pageSize rows in a
 * background task as the user scrolls to the bottom. onActivityCreated reads the module id, adds a
 * spacer header and a loading footer, and wires the click and scroll listeners. It then either
 * starts the first load or reuses rows from a load that already finished. LoadConversationsTask
 * asks for page + 1, and its onPostExecute appends the rows, advances page and drops the footer
 * once a short page arrives. The refresh menu item and a reload result from the new-conversation
 * screen both reset page, footer and hasMore, then start over. Tapping a row stores the
 * conversation in the shared forum session and passes its id to the host activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.donate.funds.search.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.service.ForumRepository;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DimenUtil;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
    /**
     * Id of the forum module, read from the "ARG_MODULE_ID" argument in onActivityCreated and
     * passed to every load, to the listener and to the sign-in and new-conversation screens.
     */
    public long moduleId;
    public ForumModule forumModule;
    public ApplicationContext app;
    /**
     * Index of the last page loaded successfully. The value -1 means none, so the first request
     * asks for page 0. Only onPostExecute advances it, and both reset paths set it back to -1.
     */
    public int page = -1;
    /**
     * Rows asked for in each request. A reply with fewer rows than this marks the last page.
     */
    public int pageSize = 20;
    /**
     * Cleared when a short page arrives. While it is false, the scroll listener starts no more
     * loads and the footer is removed.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load. onPostExecute sets it to false after
     * a successful page.
     */
    public boolean loading = false;

    public TextView emptyView;
    /**
     * Also guards against overlapping loads: new loads start only when it is null or FINISHED. A
     * finished task lets onActivityCreated reuse the rows held in adapter instead of fetching
     * again.
     */
    public LoadConversationsTask loadTask;
    public ConversationAdapter adapter;
    public ListView listView;
    public OnConversationSelectedListener listener;
    /**
     * Kept in a field so the reset paths can add the same view back after onPostExecute has
     * removed it.
     */
    public View footerView;

    /**
     * Implemented by the host activity. onAttach casts the activity to this type, and
     * openConversation calls it with the module id and the tapped conversation's id.
     */
    public interface OnConversationSelectedListener {
        public void onConversationOpened(Long moduleId, String conversationId);
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        // Resolves the theme's action bar size in pixels. getDimensionPixelSize yields -1 when the
        // attribute is not set, and the TypedArray must not be used after recycle.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Hides the progress bar
     */
    public final void hideProgressBar() {
        try {
            final ProgressBar pb;
            if (getView() != null) {
                pb = getView().findViewById(R.id.progress);
                final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A fade on its own leaves the bar visible when it ends, so the listener sets it
                // to GONE once the animation finishes. When there is no view, nothing happens.
                anim.setAnimationListener(new ProgressHideListener(pb));
                pb.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Called when a list item is clicked
     */
    public final void openConversation(int position) {
        // ListView positions count the spacer header added in onActivityCreated, so position 1 is
        // adapter item 0.
        final Conversation item = adapter.getItem(position - 1);
        // The whole Conversation goes into the shared session, while the listener receives only
        // its id.
        app.forumSession.selectedConversation = item;
        listener.onConversationOpened(moduleId, item.id);
    }

    /**
     * Shows the progress bar
     */
    public final void showProgressBar() {
        try {
            // Shown at once with no animation. hideProgressBar is the counterpart that fades it
            // out.
            final ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View rootView = getView();

        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Module Id
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // forumModule is read later by the new-conversation menu item to check sign-in.
            forumModule = app.forumManager.getModule(moduleId);

            // Empty view
            emptyView = rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            }
            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Spacer header below the action bar
            final View header = new View(getActivity());
            // The header pushes the first row down by the action bar height plus 2dp. For example,
            // a 112px action bar and 2dp of 4px give a 116px header.
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimenUtil.dpToPx(app, 2.0F)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true); // Clicks on the header shouldn't pass
            // through
            // to the list
            listView.addHeaderView(header);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    openConversation(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page only when the last row, footer included, is on screen.
                    // For example, firstVisibleItem 15 and 6 visible rows out of 21 give 15 + 6 =
                    // 21. The header and footer count toward totalItemCount.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        // A null or still-running task starts nothing here, so at most one load is
                        // in flight. The first load is started in onActivityCreated, not by
                        // scrolling.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });

            // The footer is only added while more pages are expected. onPostExecute removes it
            // once a short page arrives, and a reset adds it back. It holds no conversation, so it
            // takes no taps.
            if (hasMore) {
                // Add footer
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Reuse the results of an earlier load if there is one
            if (loadTask != null) {
                // A task that is still running is left alone, because its onPostExecute sets the
                // adapter and the visibility itself.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            // An empty finished result still gets its adapter so that later
                            // appends show up, but only the empty text is visible.
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First load for this fragment instance: page is -1, so this fetches page 0.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8: new conversation request; RESULT_FIRST_USER: the list needs reloading
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Same reset as the refresh menu item: the rows are emptied, page goes back to -1,
                // the footer is restored and hasMore is set, so the next load fetches page 0
                // again.
                page = -1;
                // The footer is removed after a short page. Adding it only when none is present
                // keeps it from appearing twice.
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                hasMore = true;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, at attach, with a
            // ClassCastException carrying the activity's name.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Set here because onActivityCreated, the menu code and every load read app, and onCreate
        // runs before all of them.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

            // Picks the icon tint from the action bar background: white icons when white contrasts
            // best, grey600 otherwise. Both branches use the same drawables.
            if (ColorUtil.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshItem, R.color.white);

                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(app, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshItem, R.color.grey600);

                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(app, newConversationItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is still running, which keeps two tasks from both advancing
                // page.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();

                }
                break;

            case R.id.menu_new_conversation: {
                // Signed-out users are sent to sign-in instead. That screen is started without a
                // request code, so no reload follows it.
                if (!forumModule.isSignedIn()) {
                    final Intent intent = new Intent(app, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    app.startActivity(intent);
                } else {
                    final Intent intent = new Intent(app, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Request code 8 is the one onActivityResult checks before reloading the list.
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is re-enabled each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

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
    }

    /**
     * The list passed in becomes the adapter's backing list, so addAll in onPostExecute appends to
     * the same list that items reads in getView. The resource given to super is not used for rows,
     * because getView inflates layoutResId itself.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        public List<Conversation> items;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int resource, List<Conversation> items, int layoutResId) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder;
                // Holder pattern: a new row view caches its child views in its tag, and a recycled
                // row reads them back.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ConversationViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.shortContentView = convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                final Conversation item = items.get(position);
                String iconUrl = null;
                String username = null;

                // participants maps user ids to maps of fields, and only the author's entry is
                // read. The username arrives as bytes and is turned into text with the platform's
                // default charset.
                if (item.participants != null) {
                    if (item.participants.containsKey(item.authorId)) {
                        final HashMap<?, ?> author = (HashMap<?, ?>) item.participants.get(item.authorId);
                        if (author.containsKey("icon_url")) {
                            iconUrl = (String) author.get("icon_url");
                        }
                        if (author.containsKey("username")) {
                            username = new String((byte[]) author.get("username"));
                        }
                    }

                    if (iconUrl != null && iconUrl.length() > 0) {
                        final Uri uri = Uri.parse(iconUrl);
                        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        // Passing the old controller lets Fresco reuse it when the row is
                        // recycled.
                        builder.setOldController(holder.avatarView.getController());
                        holder.avatarView.setController(builder.build());
                    } else {
                        // With no icon URL, the row shows a default avatar that matches the theme.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // Falls back to the raw author id when no username was found, including when
                // participants is null.
                if (username == null) {
                    username = item.authorId;
                }

                holder.authorView.setText(username);

                if (item.lastPostDate != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Posts from today show a time of day and older ones show a date, both in the
                    // device's default time zone.
                    if (DateUtil.isSameDay(item.lastPostDate, new Date())) {
                        holder.timeView.setText(DateUtil.formatTime(appContext, item.lastPostDate, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtil.formatDate(appContext, item.lastPostDate, TimeZone.getDefault()));
                    }
                } else {
                    // Kept visible with empty text rather than hidden.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Text colors
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A row without a title collapses the title view instead of showing an empty line.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A row that throws is logged, and the view is returned as far as it was filled.
                ErrorLogger.logError(ex);
            }
            return convertView;
        }
    }

    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
    }

    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumRepository.ListResult<ConversationList>> {

        public LoadConversationsTask() {
        }

        @Override
        public void onPreExecute() {
            // Clears any earlier empty message and shows the spinner before the request.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumRepository.ListResult<ConversationList> doInBackground(Void... params) {
            try {
                // page is only read here. It is advanced in onPostExecute after a success, so a
                // failed request is retried with the same page number.
                int newPage = page + 1;
                return app.forumManager.getConversations(moduleId, newPage, pageSize);
            } catch (Exception e) {
                ErrorLogger.logError(e);
                // Returning null sends onPostExecute down the failure path.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumRepository.ListResult<ConversationList> result) {
            // Skips all view work once the fragment is detached, since getString and the
            // fragment's views need an attached fragment.
            if (!isAdded())
                return;
            if (result != null && result.success && result.data != null && result.data.conversations != null &&
                    result.data.conversations.size() >= 0) {

                // For example, page goes from -1 to 0 on the first reply.
                page++;
                // The first successful reply creates the adapter with the theme's card layout.
                // Later replies append to it.
                if (adapter == null) {
                    if (app.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(app, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(app, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Covers a ListView that has no adapter yet even though rows were already
                    // loaded.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a reply of 13 rows ends paging. A reply of exactly 20 keeps
                // hasMore true, and paging then ends on the next reply if it has fewer than 20
                // rows.
                if (result.data.conversations.size() < pageSize) {
                    // No more page
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the list scrolls so that the first conversation sits just
                // under the spacer header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideProgressBar();
            } else {
                // On failure the page counter is left unchanged, and the message from the server
                // is shown if it has one. Rows already loaded stay visible.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Show error
                String error;
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                } else {
                    error = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            // Runs on both paths, so the spinner also fades out after a failure.
            hideProgressBar();
        }
    }

    /**
     * Sets the progress bar to GONE when the fade-out ends. Repeat and start need no action.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar pb;

        public ProgressHideListener(ProgressBar pb) {
            this.pb = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

}
