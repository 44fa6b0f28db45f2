/*
 * Shows a two-page Instagram screen with tabs, a download page and a guide, plus a toolbar
 * download button that carries a live count badge. On the first launch only, it opens on the guide
 * page and records that in shared preferences. DownloadTracker reports count changes to a listener
 * registered in onCreate and removed in onDestroy. Each change stores the count and invalidates
 * the options menu, so onCreateOptionsMenu rebuilds the badge from downloadCount.
 */
package com.talsatra.mytube.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.happy.vision.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import unnamed.ActivityNavigator;
import unnamed.AppUtils;
import unnamed.DownloadTracker;
import unnamed.InstagramPagerAdapter;

public class InstagramActivity extends AppCompatActivity {

    public ViewPager viewPager;

    private DownloadTracker downloadTracker;

    private MenuItem downloadMenuItem;

    /**
     * Last count reported by DownloadTracker; it is read only when the menu is rebuilt.
     */
    private int downloadCount = 0;

    private DownloadTracker.DownloadCountListener downloadCountListener = new DownloadTracker.DownloadCountListener() {
        @Override
        public void onDownloadCountChanged(int count) {
            downloadCount = count;
            // Menu invalidation is posted to the UI thread, so the rebuild runs there whatever
            // thread reports the count.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            });
        }
    };

    /**
     * Called by HomeFragment's Instagram tile.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InstagramActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.tube_nav_icon_back);
        getSupportActionBar().setTitle(R.string.instagram);

        downloadTracker = DownloadTracker.getInstance();
        downloadTracker.addListener(this, downloadCountListener);

        ArrayList<String> titles = new ArrayList<>();
        titles.add("Instagram Download");
        titles.add("GUIDE");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps up to two pages on each side alive, so with only two pages neither page is
        // destroyed when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new InstagramPagerAdapter(getSupportFragmentManager(), titles));

        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.pref_appname), MODE_PRIVATE);
        // The key is used exactly as spelled. Its default of true makes the first run open page 1,
        // the guide. The flag is then stored as false with a synchronous commit, so later launches
        // start on page 0.
        if (preferences.getBoolean("instagramFistTime", true)) {
            viewPager.setCurrentItem(1);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("instagramFistTime", false);
            editor.commit();
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tab taps move the pager to the matching page.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause for analytics session tracking.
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
        downloadTracker.removeListener(downloadCountListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_instagram, menu);

        // Takes the second menu item by index, so the order of items in menu_instagram matters.
        downloadMenuItem = menu.getItem(1);
        downloadMenuItem.setActionView(R.layout.download_menu_item).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        TextView countView = (TextView) downloadMenuItem.getActionView().findViewById(R.id.menu_item_download_count);
        // The badge is hidden at zero and otherwise shown with the number.
        if (downloadCount > 0) {
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
        countView.setText(String.valueOf(downloadCount));
        // A custom action view receives its own clicks rather than going through
        // onOptionsItemSelected, so it gets a listener that opens the download manager.
        downloadMenuItem.getActionView().setOnClickListener(downloadClickListener);

        return true;
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityNavigator.startActivity(InstagramActivity.this, DownloadManagerActivity.class);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch(item.getItemId()){
            case R.id.go:
                AppUtils.launchAppOrMarket("com.instagram.android", getApplicationContext());
                MobclickAgent.onEvent(this, "GoInstagram");
                break;

            case android.R.id.home:
                finish();
                break;

            // Opens the download manager and logs the visit; because of the fall-through, the
            // return value is whatever the superclass returns for this item.
            case R.id.action_download:
                ActivityNavigator.startActivity(this, DownloadManagerActivity.class);
                MobclickAgent.onEvent(getApplicationContext(), "ENTER_DOWNLOADMANAGER");
                // falls through to the default handling

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
