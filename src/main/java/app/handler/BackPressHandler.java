package app.handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Sends the back key through a fragment's own stack of child screens before the activity's. */
public class BackPressHandler {
    private final Fragment fragment;

    public BackPressHandler(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Returns true when the fragment's stack took the back press. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            children.popBackStack();
            return true;
        }
        return false;
    }
}
