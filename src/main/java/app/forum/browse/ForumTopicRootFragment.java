package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.donate.funds.search.R;

import app.handler.BackPressHandler;

/**
 * Hosts a topic list opened from the drawer (Subscribed, Unread, ...): its child fragment manager
 * holds the ForumTopicFragment in forum_topic_root_frame, and what a tap on a listed forum opens,
 * in that frame or in forum_browse_root_frame above it. Takes ForumTopicFragment's arguments.
 */
public class ForumTopicRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Back presses go through this fragment's stack first.
        activity.setBackPressHandler(new BackPressHandler(activity, this));
    }
}
