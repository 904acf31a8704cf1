package app.feeditem.ui;

import androidx.fragment.app.Fragment;

/** The parent of a feed list shown as one tab; the lists ask for it by type. No screen of the app opens one. */
public class FeedTabFragment extends Fragment {
}
