/*
 * Shows forum search results by hosting ForumTopicFragment with every extra of the intent plus the
 * Search display mode, and opens a picked topic's address in the browser.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.donate.funds.search.R;

import app.core.constant.types.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/** The topics of a forum module (ARG_MODULE_ID) that match a query (ARG_SEARCH_QUERY): ForumTopicFragment in Search mode. */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.ForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query itself becomes the toolbar title.
        setUpScreen(R.layout.forum_search, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the fragment manager restores the fragment already in place; adding one
        // here again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // openUrl goes through ApplicationContext.startActivity, which adds
        // FLAG_ACTIVITY_NEW_TASK.
        appContext.openUrl(appContext.forumManager.getSelectedTopicUrl(moduleId, forumId, topicId));
    }
}
