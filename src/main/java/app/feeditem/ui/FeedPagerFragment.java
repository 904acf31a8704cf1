package app.feeditem.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.donate.funds.search.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Pages through feed item lists, one per module of the arguments ("ModuleIds", "ModuleTypes",
 * "ModuleNames"), with their names on the tab strip of the app bar.
 */
public class FeedPagerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long[] ids = requireArguments().getLongArray("ModuleIds");
        String[] types = requireArguments().getStringArray("ModuleTypes");
        String[] names = requireArguments().getStringArray("ModuleNames");
        ViewPager pager = new ViewPager(inflater.getContext());
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("DisplayType", types[position]);
                args.putLong("ModuleId", ids[position]);
                args.putBoolean("HideTabStrip", false);
                FeedItemListFragment list = new FeedItemListFragment();
                list.setArguments(args);
                return list;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return names[position];
            }
        });
        TabLayout tabs = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabs.setupWithViewPager(pager);
        ((MainActivity) requireActivity()).setTabBarVisibility(View.VISIBLE);
        return pager;
    }
}
