/*
 * Hosts the home screen: a three-tab pager, a side drawer of menu entries, and an action bar with
 * a history-backed search box and a download button whose badge shows a live count. onCreate
 * starts a pay-status check and a payment flow, inflates the layout, wires tabs to pages and
 * registers a download-count listener that onDestroy removes. The search and download views exist
 * only after onCreateOptionsMenu runs, so the badge listener checks for a null menu item before
 * touching it. Back presses go to the visible page before the default handling, and a picked zip
 * is installed as a plugin in onActivityResult.
 */
package com.talsatra.mytube.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.happy.vision.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lzz.adlib.ADMarketActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadTracker;
import unnamed.PayCallbacks;
import unnamed.PayHelper;
import unnamed.HomePagerAdapter;
import unnamed.StringFilterAdapter;
import unnamed.SuggestionCursorAdapter;
import unnamed.WifiOnlyPreference;
import unnamed.SearchHistory;
import unnamed.ActivityNavigator;
import unnamed.PluginStore;
import unnamed.UpdateChecker;
import unnamed.DebugLog;
import unnamed.AppUtils;
import unnamed.PluginLoader;
import unnamed.PageFragment;
import unnamed.StartupHelper;
import unnamed.AppConfig;
import unnamed.AnalyticsInit;
import unnamed.NetworkChecker;

/**
 * Acts as its own tab-selection listener and as the single click handler for every drawer entry
 * registered in initMenuViews.
 */
public class MainActivity extends ActionBarActivity implements
        TabLayout.OnTabSelectedListener, View.OnClickListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private HomePagerAdapter pagerAdapter;

    private SlidingMenu slidingMenu;
    private ScrollView slidingScrollView;
    private DrawerLayout drawerLayout;

    private View firstTipView, settingItem, shareItem, loadPluginItem,
            gamesItem, dlnaItem;
    private View feedbackItem, myVideoItem;
    private ViewGroup adContainer;
    private TextView feedbackText, myVideoText;
    private TextView settingText, shareText;
    private MenuItem downloadMenuItem;

    private SearchView searchView;
    private Menu optionsMenu;
    private AutoCompleteTextView searchTextView;
    private SuggestionCursorAdapter suggestionsAdapter;
    /**
     * Kept newest first on submit; its indices are also the _ID values refreshSuggestions puts in
     * the cursor, which is how onSuggestionClick maps a row position back to a query.
     */
    private List<String> searchHistory;
    private StringFilterAdapter searchHistoryAdapter;

    private boolean paused = false;
    private boolean ready = true;
    private MainTubeFragment mainTubeFragment;

    private TabLayout.Tab tabYoutube, tabSites, tabHot;

    private DownloadTracker downloadTracker;
    /**
     * Last count reported by the tracker, kept so onCreateOptionsMenu can draw the badge even when
     * the count arrived before the menu existed.
     */
    private int downloadCount = 0;
    /**
     * Stores the count, then posts the badge update through runOnUiThread so views are touched on
     * the UI thread whatever thread the tracker calls from; the null check covers counts arriving
     * before onCreateOptionsMenu has set downloadMenuItem.
     */
    private DownloadTracker.DownloadCountListener downloadCountListener = new DownloadTracker.DownloadCountListener() {

        @Override
        public void onDownloadCountChanged(int count) {
            downloadCount = count;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (downloadMenuItem != null) {
                        TextView countView = (TextView) downloadMenuItem
                                .getActionView().findViewById(
                                        R.id.menu_item_download_count);
                        // The badge hides at zero: a count of 3 shows "3", while a count of 0
                        // hides the view but still sets its text to "0".
                        if (downloadCount > 0) {
                            countView.setVisibility(View.VISIBLE);
                        } else {
                            countView.setVisibility(View.GONE);
                        }
                        countView.setText(String.valueOf(downloadCount));
                    }
                }
            });
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityNavigator
                    .startActivity(MainActivity.this, DownloadManagerActivity.class);
        }
    };

    private long lastPressTime = 0L;

    /**
     * Asks the server, keyed by the device's Android ID, whether this device has paid; a JSON
     * reply whose msg field equals yes_pay unlocks paid features on the application object.
     * Failures are ignored, so the paid state simply stays as it was.
     */
    private void checkPayStatus() {
        StringBuilder sb = new StringBuilder(
                "http://ad.adserver.example/payinfoCheck?");
        sb.append("b2=").append(AppUtils.getAndroidId(this));
        Request req = new Request.Builder().url(sb.toString()).build();
        AppUtils.httpClient.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {

            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                // The whole reply is read as text; a body that is not JSON lands in the
                // JSONException branch and changes nothing.
                String json = resp.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    if (TextUtils.equals(object.optString("msg"), "yes_pay")) {
                        MyTubeApplication.getInstance().unlockPaid();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * Fire-and-forget report of a payment outcome: status is 1 for success or 2 for failure as
     * passed by startPayment, msg carries the URL-encoded error text, and the reply and any
     * failure are both ignored.
     */
    private void reportPayResult(int result, String errMsg) {

        StringBuilder sb = new StringBuilder("http://ad.adserver.example/payinfo?");
        sb.append("b2=").append(AppUtils.getAndroidId(this));
        sb.append("&createtime=").append(System.currentTimeMillis());
        sb.append("&subtime=").append(1);
        sb.append("&status=").append(result);
        sb.append("&msg=").append(URLEncoder.encode(errMsg));
        sb.append("&p3=").append(getPackageName());
        Request req = new Request.Builder().url(sb.toString()).build();
        AppUtils.httpClient.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {

            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {

            }

        });
    }

    /**
     * Launches the payment flow with the placeholder pay code. A paycode of 0 reports status 1
     * with an empty message and unlocks paid features; any other code reports status 2 with the
     * message the pay library returned.
     */
    private void startPayment(Activity ctx) {
        PayHelper.getInstance().startPay(this, "YOUR_PAY_CODE",
                new PayCallbacks.PayResultCallback() {
                    @Override
                    public void onResult(int paycode, String msg) {
                        if (paycode == 0) {
                            reportPayResult(1, "");
                            MyTubeApplication.getInstance().unlockPaid();
                        } else {
                            reportPayResult(2, msg);
                        }
                    }
                });
    }


    /**
     * The pay check and payment flow start before any layout is set, so both run on every creation
     * of this activity, including re-creation. setContentView must precede initMenuViews and the
     * findViewById calls below, which would otherwise get null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPayStatus();
        AnalyticsInit.init(this);
        startPayment(this);

        setContentView(R.layout.activity_main_sliding);


        StartupHelper.init(this, 417);
        PluginLoader.getInstance();

        AppConfig.init();
        setupActionBar();
        initMenuViews();
        // Registration here is paired with removeListener in onDestroy.
        downloadTracker = DownloadTracker.getInstance();
        downloadTracker.addListener(this, downloadCountListener);
        checkUpdate();
        slidingScrollView = (ScrollView) findViewById(
                R.id.sliding_sl);
        drawerLayout = (DrawerLayout) findViewById(
                R.id.drawer_layout);
        viewPager = (ViewPager) findViewById(
                R.id.main_vp);
        tabLayout = (TabLayout) findViewById(
                R.id.indicator_tl);

        // Tabs are added in the same order as the adapter's three pages, because onTabSelected
        // uses a tab's position directly as the page index.
        tabYoutube = tabLayout.newTab();
        tabLayout.addTab(tabYoutube);
        tabYoutube.setText("Youtube");
        tabSites = tabLayout.newTab();
        tabLayout.addTab(tabSites);
        tabSites.setText("Sites");
        tabHot = tabLayout.newTab();
        tabLayout.addTab(tabHot);
        tabHot.setText("Hot");
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), 3);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three pages alive, since from any page the other two lie within
        // two positions.
        viewPager.setOffscreenPageLimit(2);
        // Swipes update the selected tab through this listener, and tab taps move the pager
        // through onTabSelected, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
                tabLayout));
        tabLayout.addOnTabSelectedListener(this);


       findViewById(R.id.ad_market).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               startActivity(new Intent(MainActivity.this, ADMarketActivity.class));
           }
       });

        PluginStore.init(this);
    }

    /**
     * Clears the first-launch flag first, so the back-key branch in onKeyDown stops intercepting;
     * the notice dialog only appears when adContainer is set.
     */
    private void dismissFirstTip() {
        WifiOnlyPreference.getInstance().setFirstLaunch(false);
        if (adContainer != null) {
            adContainer.removeView(firstTipView);
            showNoticeDialog();
        }
    }

    /**
     * The OK handler does nothing, so pressing it just dismisses the dialog.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.first_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Skips the update check when offline or on first launch; otherwise it runs 300 ms later on
     * the main looper, with both false flags passed unchanged to UpdateChecker.
     */
    private void checkUpdate() {
        if (NetworkChecker.isConnected(this)
                && !WifiOnlyPreference.getInstance().isFirstLaunch()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new UpdateChecker(MainActivity.this, false, false).check();
                }
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Re-applies the drawer labels from resources on every resume, and closes the sliding menu
     * without animation if it is set and showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateMenuTexts();
        if ((slidingMenu != null) && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(false);
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Turns the home/up button into the drawer toggle with the menu icon, which
     * onOptionsItemSelected handles as android.R.id.home.
     */
    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.tube_menu);
        getSupportActionBar().setLogo(R.drawable.title_logo);
        getSupportActionBar().setTitle("www.videoapp.example");
        getSupportActionBar().show();
    }

    /**
     * Builds the search box from saved history: one list backs both the dropdown filter adapter
     * and the suggestions cursor. Any exception in the try block is swallowed, so a missing view
     * stops the rest of that block, while the styling and listeners after it still run.
     */
    private void setupSearch(Menu menu) {
        searchHistory = SearchHistory.getInstance().getHistory();
        searchHistoryAdapter = new StringFilterAdapter(this,
                android.R.layout.simple_list_item_1, searchHistory);
        searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setFocusable(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            EditText searchEditText = (EditText) searchView
                    .findViewById(com.quavavo.vg.R.id.search_src_text);
            searchEditText.setHint(getString(R.string.search_hint));
            searchEditText.setHintTextColor(getResources().getColor(R.color.grey));
            searchEditText.setTextColor(getResources().getColor(R.color.black_color));

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchTextView = (AutoCompleteTextView) searchView
                    .findViewById(com.quavavo.vg.R.id.search_src_text);
            // A threshold of 0 lets the dropdown offer history before anything is typed.
            searchTextView.setThreshold(0);
            searchTextView.setAdapter(searchHistoryAdapter);
            refreshSuggestions();

            searchView
                    .setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                        @Override
                        public boolean onSuggestionClick(int position) {
                            // The position indexes searchHistory directly, matching the row order
                            // refreshSuggestions wrote into the cursor.
                            String query = searchHistory.get(position);
                            SearchActivity.start(MainActivity.this, query);
                            return true;
                        }

                        @Override
                        public boolean onSuggestionSelect(int position) {
                            return false;
                        }
                    });
        } catch (Exception e) {

        }
        searchView.setBackgroundResource(R.drawable.white_drawable);
        ((TextView) searchView.findViewById(com.quavavo.vg.R.id.search_badge))
                .setTextColor(getResources().getColor(R.color.white));
        searchView.findViewById(com.quavavo.vg.R.id.search_badge)
                .setBackgroundResource(R.drawable.tube_input);

        // This replaces the close listener set earlier; returning false leaves closing to
        // SearchView's default behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Inserting at 0 shifts older entries down, e.g. history [a, b]
                            // becomes [q, a, b], and the cursor is rebuilt so ids 0, 1, 2 match
                            // again; a repeated query is inserted again rather than moved, so the
                            // list can hold duplicates.
                            searchHistory.add(0, query);
                            searchHistoryAdapter.notifyDataSetChanged();
                            SearchHistory.getInstance().add(query);
                            refreshSuggestions();
                            SearchActivity
                                    .start(MainActivity.this, query);
                        }
                    });
                } catch(Exception e) {
                    DebugLog.log(e);
                }
                optionsMenu.findItem(R.id.action_search).collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true tells SearchView the change was handled, so it skips its default
                // suggestion handling on each keystroke.
                return true;
            }
        });
    }

    private void refreshSuggestions() {
        String[] columns = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1 };

        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < searchHistory.size(); i++) {
            cursor.addRow(new String[] { String.valueOf(i),
                    searchHistory.get(i) });
        }
        suggestionsAdapter = new SuggestionCursorAdapter(this, cursor);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
    }

    /**
     * Moves the pager to the tab's index, then asks the page at that index to load if empty (hot
     * page) or start its gift animation (home page); pages of other types get no call.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        Fragment fragment = pagerAdapter.getItem(tab.getPosition());
        if (fragment instanceof HotFragment) {
            ((HotFragment) fragment).loadIfEmpty();
        }
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).startGiftAnimation();
        }
    }

    /**
     * Tells the page being left that it is hidden, when that page implements PageFragment.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Fragment fragment = pagerAdapter.getItem(tab.getPosition());
        if (fragment instanceof PageFragment) {
            ((PageFragment) fragment).onPageHidden();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        downloadTracker.removeListener(downloadCountListener);
    }

    /**
     * Every drawer entry is routed to this activity's onClick, which switches on the view id; the
     * text views are kept so that updateMenuTexts can relabel them on each resume.
     */
    private void initMenuViews() {
        feedbackText = (TextView) findViewById(R.id.menu_item_feedback_text);
        myVideoText = (TextView) findViewById(R.id.menu_item_myvideo_text);
        settingText = (TextView) findViewById(R.id.menu_item_setting_text);
        shareText = (TextView) findViewById(R.id.menu_item_share_text);

        feedbackItem = findViewById(R.id.menu_item_feedback);
        myVideoItem = findViewById(R.id.menu_item_myvideo);
        settingItem = findViewById(R.id.menu_item_setting);
        shareItem = findViewById(R.id.menu_item_share);
        loadPluginItem = findViewById(R.id.menu_item_loadplugin);
        gamesItem = findViewById(R.id.menu_item_games);
        dlnaItem = findViewById(R.id.menu_item_dlna);

        feedbackItem.setOnClickListener(this);
        myVideoItem.setOnClickListener(this);
        settingItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        loadPluginItem.setOnClickListener(this);
        gamesItem.setOnClickListener(this);
        dlnaItem.setOnClickListener(this);
    }

    private void updateMenuTexts() {
        feedbackText.setText(getString(R.string.feedback));
        myVideoText.setText(getString(R.string.my_videos));
        settingText.setText(getString(R.string.settings_title));
        shareText.setText(getString(R.string.settings_share_title));
    }

    /**
     * The download item is taken at position 1 of the inflated menu and given a custom action view
     * that opens the download manager on click. Its badge is drawn from downloadCount, so counts
     * reported before the menu existed still show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setupSearch(menu);
        // Taken by position, so reordering items in the menu resource would attach the badge to a
        // different item.
        downloadMenuItem = menu.getItem(1);
        downloadMenuItem.setActionView(R.layout.download_menu_item)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        TextView countView = (TextView) downloadMenuItem.getActionView().findViewById(
                R.id.menu_item_download_count);
        if (downloadCount > 0) {
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
        countView.setText(String.valueOf(downloadCount));
        downloadMenuItem.getActionView().setOnClickListener(
                downloadClickListener);
        if (downloadCount > 0) {
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
        countView.setText(String.valueOf(downloadCount));
        return true;
    }

    /**
     * The home button toggles the drawer and reports the event handled. The download case has no
     * break, so after starting the download manager it falls through to default and returns
     * whatever the superclass reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            toggleDrawer();
            handled = true;
            break;
        case R.id.action_download:
            ActivityNavigator.startActivity(this, DownloadManagerActivity.class);
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles back presses in priority order. While the first-launch flag is set and
     * mainTubeFragment is set, back dismisses the first tip; on page 1, a home page in edit mode
     * leaves edit mode; on page 0, a web view with history goes back one step. Every other case
     * falls to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (WifiOnlyPreference.getInstance().isFirstLaunch() && mainTubeFragment != null) {
                dismissFirstTip();
                return true;
            }

            if (pagerAdapter.getItem(1) instanceof HomeFragment) {
                HomeFragment homeFragment = (HomeFragment) pagerAdapter
                        .getItem(1);
                // Only the visible page receives the back press; for example, on page 0 this check
                // fails and control moves on to the page-0 block.
                if (viewPager.getCurrentItem() == 1) {
                    if (homeFragment.exitEditMode()) {
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }
            }

            if (pagerAdapter.getItem(0) instanceof MainTubeFragment) {
                MainTubeFragment tubeFragment = (MainTubeFragment) pagerAdapter.getItem(0);
                if (viewPager.getCurrentItem() == 0) {
                    if (tubeFragment.canWebViewGoBack()) {
                        tubeFragment.goBack();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Inflating with no parent drops the root's layout params, so the layout is routed through
     * setContentView(View), which makes it fill the window with MATCH_PARENT in both directions.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the drawer that holds slidingScrollView when it is closed, and closes it when it is
     * open.
     */
    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(slidingScrollView)) {
            drawerLayout.closeDrawer(slidingScrollView);
        } else {
            drawerLayout.openDrawer(slidingScrollView);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches drawer entries by view id; ids not listed here do nothing.
        switch (v.getId()) {
        case R.id.menu_item_myvideo:
            startActivity(new Intent(this, MyVideoActivity.class));
            break;
        case R.id.menu_item_feedback:
            // If no app can take the SENDTO intent, startActivity throws, and the site is opened
            // in a browser instead.
            try {

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:feedback@videoapp.example"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{ "feedback@videoapp.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(emailIntent);
            } catch(Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example")));
            }
            break;
        case R.id.menu_item_setting:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        case R.id.menu_item_share:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example")));
            break;
        case R.id.menu_item_games:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example/games")));
            break;
        case R.id.menu_item_loadplugin:
            openFilePicker();
            break;
        case R.id.menu_item_dlna:
            DLNAActivity.start(this, "", "");
            break;
        // The guide view is not registered in initMenuViews; when it reaches this handler, it
        // dismisses the first-launch tip.
        case R.id.guide:
            dismissFirstTip();
            break;
        }
    }

    /**
     * Matched in onActivityResult to recognise the result of the plugin zip pick.
     */
    private int pickFileRequestCode = 16;

    /**
     * Asks any picker of openable content for a zip file; the result comes back through
     * onActivityResult.
     */
    private void openFilePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, pickFileRequestCode);
    }

    /**
     * resultCode is not checked; only a non-empty data uri goes on. A null path, such as one from
     * a failed cache copy, installs nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickFileRequestCode) {
            if (data != null && !TextUtils.isEmpty(data.getDataString())) {
                String uri = Uri.decode(data.getDataString());
                // a file uri: drop the 7-character scheme prefix ("file://"); a picker's content
                // uri: copy the zip into the cache first
                uri = "content".equals(data.getData().getScheme()) ? copyToCache(data.getData())
                        : uri.substring(7, uri.length());
                if (uri != null) {
                    PluginStore.install(this, PluginStore.fromPath(uri));
                }
            }
        }
    }

    /** Copies a picked content uri into the cache, named by its last segment; null if unreadable. */
    private String copyToCache(Uri uri) {
        // Wrapping the last segment in File and taking getName keeps only the text after any
        // slash, so the copy lands directly in the cache directory; a later pick with the same
        // name overwrites it.
        File zip = new File(getCacheDir(), new File(uri.getLastPathSegment()).getName());
        // try-with-resources closes both streams even when the copy fails midway; a failure to
        // open the input is also an IOException and so returns null.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(zip)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1; writing only len bytes matters because
            // the last chunk is usually partial.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return zip.getPath();
    }


    public void openBrowser(String url) {
        BrowserActivity.start(this, url);
    }

    /**
     * Hides both the action bar and the tab strip together; showToolbar restores both.
     */
    public void hideToolbar() {
        getSupportActionBar().hide();
        tabLayout.setVisibility(View.GONE);
    }

    public void showToolbar() {
        getSupportActionBar().show();
        tabLayout.setVisibility(View.VISIBLE);
    }


}
