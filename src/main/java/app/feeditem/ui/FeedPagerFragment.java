package app.feeditem.ui;

import androidx.fragment.app.Fragment;

/** The parent of feed lists paged as tabs; the lists ask for it by type. No screen of the app opens one. */
public class FeedPagerFragment extends Fragment {
}
