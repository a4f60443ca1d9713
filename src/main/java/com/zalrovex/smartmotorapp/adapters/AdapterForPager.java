/*
 * Feeds a fragment pager with one FragmentForAdapter per page. getItem creates each page through
 * newInstance, which stores the page index in the arguments under "num". onCreate reads the index
 * back, and onCreateView uses it to choose the page layout. Page 0's list is registered for a
 * context menu.
 */
package com.zalrovex.smartmotorapp.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrovex.smartmotorapp.R;

public class AdapterForPager extends FragmentPagerAdapter {

    public AdapterForPager(FragmentManager fm) {
        // With this behavior only the visible page's fragment reaches RESUMED, while the others
        // stop at STARTED.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int fragmentNumber)
    {
        return FragmentForAdapter.newInstance(fragmentNumber);
    }

    // Amount of pages
    @Override
    public int getCount() {
        // The pager asks getItem only for positions 0 to 3.
        return 4;
    }

    public static class FragmentForAdapter extends Fragment {

        private int  fragmentNumber;

        /**
         * The index travels in the arguments Bundle rather than a constructor, so a fragment the
         * system recreates with the no-argument constructor gets it back in onCreate.
         */
        protected static FragmentForAdapter newInstance(int fragmentNumber)
        {
            FragmentForAdapter fragmentForAdapter = new FragmentForAdapter();

            Bundle args = new Bundle();
            args.putInt("num", fragmentNumber);
            fragmentForAdapter.setArguments(args);

            return fragmentForAdapter;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if(getArguments() != null) {
                fragmentNumber = getArguments().getInt("num");
            } else {
                // With no arguments the fragment falls back to page 0, the parameter set list.
                fragmentNumber = 0;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View layout;

            switch (fragmentNumber) {
                case 0:
                    layout = inflater.inflate(R.layout.ca_parameter_sets, container, false);
                    ListView listView = layout.findViewById(R.id.fieldListSets);
                    // After registration a long press on the list builds a context menu through
                    // this fragment's context menu callbacks.
                    if(listView != null) this.registerForContextMenu(listView);
                    break;
                case 1:
                    layout = inflater.inflate(R.layout.cb_parameters, container, false);
                    break;
                case 2:
                    layout = inflater.inflate(R.layout.cc_history, container, false);
                    break;
                case 3:
                    layout = inflater.inflate(R.layout.cd_motor_info, container, false);
                    break;
                case 4:
                    layout = inflater.inflate(R.layout.ce_factory_settings, container, false);
                    break;
                default:
                    // Any other index yields a null view, so the fragment shows nothing.
                    layout = null;
                    break;
            }

            return layout;
        }
    }

}
