/*
 * Holds the frame that every browse and topic fragment of a forum module is placed in through its
 * child fragment manager. It adds the first ForumBrowseFragment for the module and, on each
 * resume, registers a back press handler for itself with the main activity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.donate.funds.search.R;

import app.handler.BackPressHandler;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// ModuleId is a required argument; it is stored here so the delayed runnable can pass it
		// on to the browse fragment.
		this.moduleId = args.getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
				Handler handler = new Handler();
				// Posted with zero delay, so it runs after the current lifecycle pass; the isAdded
				// check skips it if the fragment was removed in the meantime.
				handler.postDelayed(new Runnable() {			    
			        @Override
			        public void run() {
						if (isAdded() == false) {
							return;
						}
				        // The tag check keeps a second browse fragment from being added when the
				        // child manager already holds one, for example after the fragment is
				        // recreated.
				        if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
				        	Fragment fragment = new ForumBrowseFragment();
				            Bundle args = new Bundle();
				            args.putLong("ModuleId", moduleId);
				            fragment.setArguments(args);
				            // A retained instance keeps its LoadTask and adapter, which
				            // ForumBrowseFragment.onActivityCreated rebinds without fetching
				            // again.
				            fragment.setRetainInstance(true);
				            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				            ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				            // The first level is not added to the back stack, so back cannot pop
				            // the frame to empty.
				            ft.commit();
				        }
			        }
			    }, 0);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
		}
	}

	public void onResume() {
		super.onResume();
		try {
			this.setMenuVisibility(true);
			MainActivity activity = (MainActivity) this.getActivity();
			// A new handler bound to this fragment is registered on every resume.
			activity.setBackPressHandler(new BackPressHandler(activity, this));
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
		}
	}
}
