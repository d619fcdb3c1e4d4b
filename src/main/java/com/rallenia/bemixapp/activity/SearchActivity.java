/*
 * Runs a search screen with a query field in the toolbar, three result pages (users, sounds,
 * hashtags) with tabs, and a list of recent queries stored through TinyDB under the key
 * "mHistoryList". A query can be submitted from the keyboard, the toolbar search button or a
 * history row. Each path sets mQuery and calls AddHistory, which records the query, hides the
 * history panel and refreshes the visible page. It also marks the other two pages through public
 * static flags. setupViewPager must run before highLightCurrentTab, because the tab views come
 * from the adapter it creates.
 */
package com.rallenia.bemixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.HistoryAdapter;
import com.rallenia.bemixapp.fragments.SearchHashFragment;
import com.rallenia.bemixapp.fragments.SearchSoundFragment;
import com.rallenia.bemixapp.fragments.SearchUserFragment;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;
import com.rallenia.bemixapp.util.TinyDB;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {
    /**
     * Page index of the selected tab, where 0 is users, 1 is sounds and 2 is hashtags, following
     * the order in setupViewPager. onPageSelected writes it, and AddHistory uses it to choose
     * which fragment to refresh directly.
     */
    public static int currentSelectedType = 0;
    /**
     * Current search text, shared statically. It is seeded from the launching intent's "mQuery"
     * extra and replaced, trimmed, on every submission.
     */
    public static String mQuery = "";
    /**
     * AddHistory sets all three flags true, then clears only the one for the page it refreshed
     * itself, so each flag left true marks a page whose results predate the latest query.
     */
    public static boolean isUserRefresh = false;
    public static boolean isSoundRefresh = false;
    public static boolean isHashRefresh = false;
    private Activity mActivity;
    private Toolbar toolbar;
    private SearchView mSearchView;
    private EditText mSearchEditText;
    private ViewPager mViewpager;
    private TabLayout tabLayout;
    private ViewPagerAdapter mViewPagerAdapter;
    private LinearLayout layoutHistory;
    private AppCompatTextView txtClearHistory;
    private RecyclerView rvListHistory;
    private HistoryAdapter mHistoryAdapter;
    private TinyDB mTinyDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558449);
        mActivity = SearchActivity.this;
        mTinyDb = new TinyDB(mActivity);
        // The starting query is stored here first; InitSearchView later copies it into the search
        // field.
        mQuery = getIntent().getExtras().getString("mQuery");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewpager = findViewById(R.id.mViewpager);
        // The adapter has to exist before the tab highlighting below, which builds tab views from
        // it.
        setupViewPager(mViewpager);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mViewpager);
        // With three pages, a limit of 3 keeps every page's fragment alive however far the user
        // swipes.
        mViewpager.setOffscreenPageLimit(3);
        highLightCurrentTab(0);

        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recording the page here makes the next submitted query refresh this page
                // directly.
                currentSelectedType = position;
                highLightCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        layoutHistory = findViewById(R.id.layoutHistory);
        rvListHistory = findViewById(R.id.rvListHistory);
        txtClearHistory = findViewById(R.id.txtClearHistory);
        // Runs after the toolbar and history views are found, because its listeners use them.
        InitSearchView();

        txtClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing an empty list clears the history; BindHistoryData then sees size 0 and
                // hides both the list and this clear link.
                mTinyDb.putListString("mHistoryList", new ArrayList<String>());
                BindHistoryData();
                mHistoryAdapter.notifyDataSetChanged();
            }
        });
    }

    private void InitSearchView() {
        mSearchView = toolbar.findViewById(R.id.serachtext);
        mSearchView.setQueryHint("Search");
        // Without an unlimited maximum width, the search view would not stretch across the
        // toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchEditText = mSearchView.findViewById(R.id.search_src_text);
        mSearchEditText.setTextColor(ContextCompat.getColor(mActivity, 2131099700));
        mSearchEditText.setHintTextColor(ContextCompat.getColor(mActivity, 2131099803));
        mSearchEditText.setTypeface(ResourcesCompat.getFont(mActivity, 2131296256));
        mSearchEditText.setText(mQuery);
        ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
        ImageView search_button = mSearchView.findViewById(R.id.search_button);
        closeButton.setColorFilter(ContextCompat.getColor(mActivity, 2131099720));
        search_button.setColorFilter(ContextCompat.getColor(mActivity, 2131099721));

        ImageView imgBack = toolbar.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        AppCompatTextView btnSearch = toolbar.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.hideKeyboard(mActivity);
                // Reads the text currently shown in the search view, not mQuery, so unsubmitted
                // typing is searched. AddHistory ignores the result if trimming leaves it empty.
                mQuery = mSearchView.getQuery().toString().trim();
                AddHistory();
            }
        });

        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the field reopens the history panel with fresh data; returning
                // false lets the field still take focus and move the cursor.
                layoutHistory.setVisibility(View.VISIBLE);
                BindHistoryData();
                return false;
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search view when its collapsed icon is tapped, so the field becomes
                // editable.
                mSearchView.setIconified(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                LogUtil.w("SearchView", "onQueryTextSubmit(): " + query);
                mQuery = query.trim();
                AddHistory();
                // Returning false leaves the search view's own submit handling in place after the
                // history update.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtil.d("SearchView", "-------------------------------------onQueryTextChange(): " + newText);
                return false;
            }
        });
    }

    /**
     * Keeps at most 10 entries, newest first, then runs the search. For example, with stored
     * [a..j] and a new query "k", the size is 10, so "j" is dropped and "k" goes to the front.
     * With the query "c", it is removed from its old spot and reinserted at index 0, so the size
     * stays 10. A null or empty query changes nothing and triggers no refresh.
     */
    private void AddHistory() {
        if (mQuery != null && !mQuery.isEmpty()) {
            ArrayList<String> mList = mTinyDb.getListString("mHistoryList");
            if (mList.contains(mQuery)) {
                mList.remove(mQuery);
            } else {
                // The oldest entry is dropped only when the query is new, because a repeated query
                // already frees its own slot by being removed.
                if (mList.size() == 10) {
                    mList.remove(mList.size() - 1);
                }
            }
            mList.add(0, mQuery);
            mTinyDb.putListString("mHistoryList", mList);
            layoutHistory.setVisibility(View.GONE);

            // Moves the pager to the recorded page so that the fragment fetched below is the one
            // on screen.
            mViewpager.setCurrentItem(currentSelectedType);
            mSearchView.clearFocus();
            GlobalData.hideKeyboard(mActivity);

            isUserRefresh = true;
            isSoundRefresh = true;
            isHashRefresh = true;
            if (currentSelectedType == 0) {
                // On this adapter, instantiateItem returns the fragment already attached at that
                // position. The cast relies on page 0 being SearchUserFragment, as set in
                // setupViewPager.
                final SearchUserFragment mFragment = (SearchUserFragment) mViewpager.getAdapter().instantiateItem(mViewpager, mViewpager.getCurrentItem());
                mFragment.onRefreshFragment();
                isUserRefresh = false;
            } else if (currentSelectedType == 1) {
                final SearchSoundFragment mFragment = (SearchSoundFragment) mViewpager.getAdapter().instantiateItem(mViewpager, mViewpager.getCurrentItem());
                mFragment.onRefreshFragment();
                isSoundRefresh = false;
            } else if (currentSelectedType == 2) {
                final SearchHashFragment mFragment = (SearchHashFragment) mViewpager.getAdapter().instantiateItem(mViewpager, mViewpager.getCurrentItem());
                mFragment.onRefreshFragment();
                isHashRefresh = false;
            }
        }
    }

    /**
     * Builds a new adapter on each call and sets it on the list. It reads the stored history only
     * to decide whether the list and the clear link are shown. Tapping a row reruns that entry as
     * a search.
     */
    private void BindHistoryData() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        rvListHistory.setLayoutManager(layoutManager);
        rvListHistory.setHasFixedSize(true);
        rvListHistory.setItemAnimator(new DefaultItemAnimator());
        rvListHistory.setLayoutManager(layoutManager);

        mHistoryAdapter = new HistoryAdapter(mActivity);
        rvListHistory.setAdapter(mHistoryAdapter);
        mHistoryAdapter.notifyDataSetChanged();

        final ArrayList<String> mList = mTinyDb.getListString("mHistoryList");
        if (mList.size() == 0) {
            txtClearHistory.setVisibility(View.GONE);
            rvListHistory.setVisibility(View.GONE);
        } else {
            txtClearHistory.setVisibility(View.VISIBLE);
            rvListHistory.setVisibility(View.VISIBLE);
        }
        mHistoryAdapter.setOnItemClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The stored list is read again at tap time. The chosen entry is placed in the
                // field, and AddHistory moves it to the front.
                ArrayList<String> mSearchHistory = mTinyDb.getListString("mHistoryList");
                mQuery = mSearchHistory.get(position);
                mSearchEditText.setText(mQuery);
                AddHistory();
            }
        });
    }

    /**
     * The order of these calls fixes the page indices (0, 1, 2) that currentSelectedType, the tab
     * highlighting and the casts in AddHistory depend on.
     */
    private void setupViewPager(ViewPager viewPager) {
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        mViewPagerAdapter.addFragment(new SearchUserFragment(), "Users");
        mViewPagerAdapter.addFragment(new SearchSoundFragment(), "Sounds");
        mViewPagerAdapter.addFragment(new SearchHashFragment(), "Hashtags");

        viewPager.setAdapter(mViewPagerAdapter);
    }

    /**
     * Gives every tab the unselected view, then replaces the view at the given position with the
     * selected one. Clearing each custom view to null first drops the previous view before the new
     * one is attached.
     */
    private void highLightCurrentTab(int position) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            assert tab != null;
            tab.setCustomView(null);
            tab.setCustomView(mViewPagerAdapter.getTabView(i));
        }
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        assert tab != null;
        tab.setCustomView(null);
        tab.setCustomView(mViewPagerAdapter.getSelectedTabView(position));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the fragment on the current page; instantiateItem returns
        // that page's existing instance.
        Fragment fragment = (Fragment) mViewPagerAdapter.instantiateItem(mViewpager, mViewpager.getCurrentItem());
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are parallel lists indexed by page position; addFragment appends to
         * both, so they stay the same length.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Unselected tab look. It uses the same layout as getSelectedTabView and differs only in
         * the text colour resource.
         */
        View getTabView(int position) {
            View view = LayoutInflater.from(SearchActivity.this.mActivity).inflate(2131558473, null);
            AppCompatTextView tabTextView = view.findViewById(R.id.txtTabName);
            tabTextView.setText(mFragmentTitleList.get(position));
            tabTextView.setTextColor(ContextCompat.getColor(SearchActivity.this.mActivity, 2131099803));
            return view;
        }

        View getSelectedTabView(int position) {
            View view = LayoutInflater.from(SearchActivity.this.mActivity).inflate(2131558473, null);
            AppCompatTextView tabTextView = view.findViewById(R.id.txtTabName);
            tabTextView.setText(mFragmentTitleList.get(position));
            tabTextView.setTextColor(ContextCompat.getColor(SearchActivity.this.mActivity, 2131099700));
            return view;
        }

        @Override
        public int getItemPosition(Object object) {

            // Reports every page as having no position, so on notifyDataSetChanged the pager
            // removes and re-adds each page instead of keeping it as it was.
            return POSITION_NONE;
        }
    }
}
