package app.feeditem.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A tab's page: holds one feed item list made from this fragment's own arguments. */
public class FeedTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FeedItemListFragment list = new FeedItemListFragment();
            list.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(view.getId(), list).commit();
        }
    }
}
