/*
 * Shows one keyword's search results from several video sources, one tab and ViewPager page per
 * source. The sources are a fixed list of built-in site names followed by plugin sites whose
 * getter gives a non-empty search URL for the keyword. Their insertion order sets the tab order,
 * and sourceNames copies that order so a tab index maps to a getter. The action-bar SearchView
 * offers past queries as suggestions; submitting a query or picking a suggestion replaces the
 * keyword and reloads every existing page with its source's search URL. A download-count listener,
 * registered in onCreate and removed in onDestroy, keeps a badge on the download menu item up to
 * date.
 */
package com.talsatra.mytube.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.happy.vision.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActivityNavigator;
import unnamed.DebugLog;
import unnamed.DownloadTracker;
import unnamed.PluginStore;
import unnamed.SearchHistory;
import unnamed.SearchPagerAdapter;
import unnamed.SiteInfo;
import unnamed.StringFilterAdapter;
import unnamed.SuggestionCursorAdapter;
import unnamed.VideoGetterFactory;

public class SearchActivity extends AppCompatActivity {

    /**
     * Maps source name to getter in insertion order. Built-ins are put first, so a plugin with a
     * built-in's name replaces that getter but keeps the built-in's tab position.
     */
    private LinkedHashMap<String, IVideoGetter> videoGetters = new LinkedHashMap<String, IVideoGetter>();
    /**
     * Copy of the videoGetters keys, filled once in onCreate. Index i is both the pager page and
     * the tab position, and updateFragments uses it to find the getter for page i.
     */
    private ArrayList<String> sourceNames = new ArrayList<>();
    public ViewPager viewPager;
    private SearchView searchView;
    private List<String> history;
    private StringFilterAdapter historyAdapter;
    private SuggestionCursorAdapter suggestionAdapter;
    private AutoCompleteTextView searchText;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Read by loadVideoGetters and the pager adapter at creation; later replaced on query submit
     * or suggestion click.
     */
    private String keyword = null;
    /**
     * Kept so the submit handler can collapse the search action after a query.
     */
    private Menu menu;

    private DownloadTracker downloadTracker;
    private MenuItem downloadMenuItem;
    /**
     * Last count reported by the tracker. onCreateOptionsMenu reads it so the badge is right even
     * when a count arrived before the menu existed.
     */
    private int downloadCount = 0;
    /**
     * Updated by the tab listener and used by the back key to pick the page whose web view should
     * go back.
     */
    private int currentTab = 0;

    /**
     * The keyword travels as the "keyword" extra, and onCreate requires it to be non-empty; a
     * SEARCH analytics event is logged for every launch.
     */
    public static void start(Context context, String keyword) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("keyword", keyword);

        context.startActivity(intent);
        MobclickAgent.onEvent(context, "SEARCH");
    }

    /**
     * The count is stored first and the badge is touched only through runOnUiThread. If the menu
     * is not built yet, downloadMenuItem is null and only the stored count is kept for
     * onCreateOptionsMenu to apply.
     */
    private DownloadTracker.DownloadCountListener downloadCountListener = new DownloadTracker.DownloadCountListener() {

        @Override
        public void onDownloadCountChanged(final int count) {

            downloadCount = count;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (downloadMenuItem != null) {
                        TextView countLabel = (TextView) downloadMenuItem.getActionView().findViewById(R.id.menu_item_download_count);
                        // For example, a count of 0 hides the badge and a count of 3 shows it with
                        // the text "3".
                        if (downloadCount > 0) {

                            countLabel.setVisibility(View.VISIBLE);
                        } else {

                            countLabel.setVisibility(View.GONE);
                        }
                        countLabel.setText(String.valueOf(downloadCount));
                    }
                }
            });
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ActivityNavigator.startActivity(SearchActivity.this, DownloadManagerActivity.class);
        }
    };

    /**
     * Built-in sources queried for every search, in this order, before any plugin site; each gets
     * its getter from VideoGetterFactory in loadVideoGetters.
     */
    private String[] builtinSites = {

            "youtube",
            "dailymotion",
            "viki",
            "vid",
            "vimeo",
            "liveleak",
            "imdb",
            "goplay",
            "metart"
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        if (intent != null) {

            keyword = intent.getStringExtra("keyword");
            if (TextUtils.isEmpty(keyword)) {
                finish();
            }
        }

        else {

            finish();
        }

        getSupportActionBar().setTitle(keyword);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.tube_nav_icon_back);

        // Must run after the keyword is read, because plugin sites are kept only if they give a
        // search URL for it, and before sourceNames and the pager are built from the map.
        loadVideoGetters();

        downloadTracker = DownloadTracker.getInstance();
        // Paired with removeListener in onDestroy.
        downloadTracker.addListener(this, downloadCountListener);

        for (String sourceName : videoGetters.keySet()) {
            sourceNames.add(sourceName);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit equal to the source count keeps every source's page alive while swiping, so each
        // keeps its loaded results.
        viewPager.setOffscreenPageLimit(videoGetters.size());
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), sourceNames, keyword, this);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Moves the pager to the chosen tab itself and records the position for back-key handling.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                currentTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Returns the live map, so callers see the same getters that updateFragments uses.
     */
    public Map<String, IVideoGetter> getVideoGetters() {
        return videoGetters;
    }

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker from calling back into this activity after it is destroyed.
        downloadTracker.removeListener(downloadCountListener);
    }

    /**
     * Called from onCreateOptionsMenu. The history list loaded here is shared by the dropdown
     * adapter, the suggestion cursor and the suggestion click handler, which indexes into it by
     * position.
     */
    private void setupSearchView(Menu menu) {

        history = SearchHistory.getInstance().getHistory();
        historyAdapter = new StringFilterAdapter(this, android.R.layout.simple_list_item_1, history);
        searchView = (SearchView) menu.findItem(R.id.action_search_).getActionView();
        searchView.setFocusable(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        // If any lookup or cast inside fails, the exception is swallowed and setup continues
        // below. The view is still styled and wired for submit, but it may lack history
        // suggestions.
        try {

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            EditText txtSearch = (EditText) searchView.findViewById(com.quavavo.vg.R.id.search_src_text);
            txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
            txtSearch.setHint(getString(R.string.search_hint));//设置提示内容
            txtSearch.setHintTextColor(getResources().getColor(R.color.grey));
            txtSearch.setTextColor(getResources().getColor(R.color.black_color));
            // Connects the view to the system's searchable configuration for this activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchText = (AutoCompleteTextView) searchView.findViewById(com.quavavo.vg.R.id.search_src_text);
            // AutoCompleteTextView treats thresholds at or below zero as one, so the history
            // dropdown appears after the first typed character.
            searchText.setThreshold(0);
            searchText.setAdapter(historyAdapter);
            refreshSuggestions();

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {

                    MobclickAgent.onEvent(SearchActivity.this, "SEARCH");

                    // Row i of the suggestion cursor is history.get(i), so the position maps
                    // straight back. With history ["cats", "dogs"], clicking the second row
                    // searches "dogs".
                    keyword = history.get(position);
                    getSupportActionBar().setTitle(keyword);
                    hideKeyboard();
                    // A clicked suggestion only reloads the pages; history is left unchanged.
                    updateFragments();
                    return true;
                }
            });

        } catch (Exception e) {

            // do nothing
        }
        searchView.setBackgroundResource(R.drawable.white_drawable);
        ((TextView) searchView.findViewById(com.quavavo.vg.R.id.search_badge)).setTextColor(getResources().getColor(R.color.white));
        searchView.findViewById(com.quavavo.vg.R.id.search_badge).setBackgroundResource(R.drawable.tube_input);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Any failure is logged, and the search action still collapses below.
                try {

                    MobclickAgent.onEvent(SearchActivity.this, "SEARCH");

                    keyword = query;
                    getSupportActionBar().setTitle(keyword);

                    // Newest query goes first in the in-memory list, and add also saves it.
                    // refreshSuggestions then rebuilds the cursor so suggestion positions match
                    // the list again.
                    history.add(0, query);
                    historyAdapter.notifyDataSetChanged();

                    SearchHistory.getInstance().add(query);
                    refreshSuggestions();
                    updateFragments();
                    hideKeyboard();

                } catch (Exception e) {

                    DebugLog.log(e);
                }

                SearchActivity.this.menu.findItem(R.id.action_search_).collapseActionView();
                return true;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

    }

    /**
     * Besides hiding the soft keyboard for the focused view's window, this resets the action bar
     * to show the logo and home instead of a custom view.
     */
    public void hideKeyboard() {

        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setLogo(R.drawable.title_logo);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //隐藏软键盘
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Rebuilds the suggestion cursor from history. CursorAdapter needs an "_id" column, so each
     * row's index is used as its id: three entries get ids "0", "1" and "2". A new adapter
     * replaces the old one each time.
     */
    private void refreshSuggestions() {

        String[] columns = new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < history.size(); i++) {
            cursor.addRow(new String[]{String.valueOf(i), history.get(i)});
        }

        suggestionAdapter = new SuggestionCursorAdapter(SearchActivity.this, cursor);

        searchView.setSuggestionsAdapter(suggestionAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_search, menu);
        setupSearchView(menu);
        // Takes the download item by index, so menu_search must keep it as the second item. Its
        // badge is then set from the stored count.
        downloadMenuItem = menu.getItem(1);
        downloadMenuItem.setActionView(R.layout.download_menu_item).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        TextView countLabel = (TextView) downloadMenuItem.getActionView().findViewById(R.id.menu_item_download_count);
        if (downloadCount > 0) {
            countLabel.setVisibility(View.VISIBLE);
        } else {
            countLabel.setVisibility(View.GONE);
        }
        countLabel.setText(String.valueOf(downloadCount));
        downloadMenuItem.getActionView().setOnClickListener(downloadClickListener);
        if (downloadCount > 0) {

            countLabel.setVisibility(View.VISIBLE);
        } else {

            countLabel.setVisibility(View.GONE);
        }
        countLabel.setText(String.valueOf(downloadCount));
        return true;
    }

    /**
     * Home closes the activity. The download item opens the download manager, logs an event and
     * then reaches the default branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_download:
                ActivityNavigator.startActivity(this, DownloadManagerActivity.class);
                MobclickAgent.onEvent(getApplicationContext(), "ENTER_DOWNLOADMANAGER");
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plugin sites from PluginStore.sites are added only when their getter returns a non-empty
     * search URL for the current keyword; a plugin that returns "" gets no tab.
     */
    private void loadVideoGetters() {

        for (String source : builtinSites) {
            IVideoGetter getter = VideoGetterFactory.createVideoGetter(this, source, "");
            videoGetters.put(source, getter);
        }

        for (SiteInfo siteInfo : PluginStore.sites) {

            if (!TextUtils.isEmpty(siteInfo.getVideoGetter().getSearchUrl(keyword))) {
                videoGetters.put(siteInfo.name, siteInfo.getVideoGetter());
            }
        }
    }

    /**
     * Reloads each page with its source's search URL for the current keyword. Pages whose fragment
     * is null are skipped. The count equals sourceNames' size because both come from the same map.
     */
    private void updateFragments() {

        int count = videoGetters.size();
        for (int i = 0; i < count; ++i) {

            MainTubeFragment fragment = pagerAdapter.getFragment(i);
            if (fragment != null) {

                String sourceName = sourceNames.get(i);
                fragment.loadUrl(videoGetters.get(sourceName).getSearchUrl(keyword));
            }
        }
    }

    /**
     * Back first steps back inside the current tab's web view when it has history and consumes the
     * key; otherwise the default handling closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    MainTubeFragment fragment = pagerAdapter.getFragment(currentTab);
                    if (fragment != null && fragment.canWebViewGoBack()) {

                        fragment.goBack();
                        return true;
                    }
                }
        }
        return super.onKeyDown(keyCode, event);
    }
}
