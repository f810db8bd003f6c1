/*
 * Hosts a two-page ViewPager with quick search on page 0 and detail search on page 1, plus two
 * buttons that switch pages. The pager listener keeps the selected state of the buttons in step
 * with the current page and hides the keyboard on every page change. Both child fragments are
 * created with this fragment's own arguments Bundle.
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;
import app.ui.ViewUtils;

import at.elsatro.R;
import at.elsatro.utils.Typeface;

public class SearchFragment extends BaseFragment {

    ViewPager pager;
    Button    detailButton;
    Button    quickButton;

    private DetailSearchFragment detailFragment() {
        return (DetailSearchFragment)createFragment(false);
    }

    private QuickSearchFragment quickFragment() {
        return (QuickSearchFragment)createFragment(true);
    }

    /**
     * Creates a new child on every call and hands it this fragment's arguments Bundle, so both
     * pages read the same extras, such as a search profile.
     */
    protected Fragment createFragment(boolean asQuickSearch) {
        Fragment fragment;

        if (asQuickSearch) {
            fragment = new QuickSearchFragment();
        } else {
            fragment = new DetailSearchFragment();
        }
        fragment.setArguments(getArguments());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.search_fragment, null);

        detailButton = (Button) rootView.findViewById(R.id.button_search_detail);
        quickButton = (Button) rootView.findViewById(R.id.button_search_quick);

        pager = (ViewPager) rootView.findViewById(R.id.viewPager);

        detailButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page numbers here must match the positions in SearchPagerAdapter.getItem and
                // the switch in onPageSelected.
                pager.setCurrentItem(1);
            }
        });

        quickButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });

        // The quick button starts selected because the pager opens on page 0.
        quickButton.setSelected(true);

        // Uses the child FragmentManager so that the page fragments belong to this fragment rather
        // than to the activity.
        pager.setAdapter(new SearchPagerAdapter(getChildFragmentManager()));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ViewUtils.hideKeyboard(getLifecycleActivity());

                // Only positions 0 and 1 exist, since getCount returns 2, so every page change
                // updates both buttons.
                switch (position) {
                    case 0:
                        detailButton.setSelected(false);
                        quickButton.setSelected(true);
                        break;
                    case 1:
                        detailButton.setSelected(true);
                        quickButton.setSelected(false);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ViewUtils.setTypeface(rootView, Typeface.SourceSansProRegular);

        return rootView;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager does not already hold that
     * page, so the factory methods run once per page while the pages are retained.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return detailFragment();
                case 0:
                    return quickFragment();
            }
            // Never reached for positions below getCount.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
