/*
 * Shows the plugin sites provided by a PluginPresenter in a vertical RecyclerView, with a toolbar
 * whose back icon closes the screen. The presenter is created and attached in initPresenters and
 * must exist before onCreate reads its list. The adapter is built over presenter.getPluginList(),
 * and loadPlugins is started at the end of onCreate. When the presenter reports new data through
 * refreshData, a message goes to PluginHandler, which calls updateList to redraw the list and hide
 * the loading bar.
 */
package com.talsatra.mytube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.happy.vision.R;
import com.talsatra.interfaces.AbsActivity;
import com.umeng.analytics.MobclickAgent;

import unnamed.WeakHandler;
import unnamed.DividerDecoration;
import unnamed.PluginAdapter;
import unnamed.PluginContract;
import unnamed.PluginPresenter;
import unnamed.Presenter;
import unnamed.SpaceItemDecoration;

public class PluginListActivity extends AbsActivity implements PluginContract.PluginView {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;

    protected LinearLayoutManager layoutManager;

    private PluginAdapter pluginAdapter;
    private PluginPresenter presenter;
    private PluginHandler handler;

    /**
     * Starts this screen from any context, with no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PluginListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created before loading starts, so refreshData always has a handler to
        // send to.
        handler = new PluginHandler(this);

        // Views are looked up right after super.onCreate with no setContentView here, so they rely
        // on the layout from getLayoutId being set by then.
        loadingBar = (ProgressBar) findViewById(R.id.wait_netloading_pb);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.content_rv);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // presenter is assigned only in initPresenters, so that must have run before this line or
        // the call fails.
        pluginAdapter = new PluginAdapter(this, presenter.getPluginList());
        recyclerView.setAdapter(pluginAdapter);

        recyclerView.addItemDecoration(new DividerDecoration(this,0));
        recyclerView.addItemDecoration(new SpaceItemDecoration(50));

        // Loading starts last, after the adapter is attached, so data it reports can be shown by
        // updateList.
        presenter.loadPlugins();
    }

    private void initToolbar() {
        toolbar.setTitle(R.string.plugin_sites);
        toolbar.setNavigationIcon(R.drawable.tube_nav_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
    protected int getLayoutId() {
        return R.layout.activity_pluginlist;
    }

    @Override
    protected Presenter[] getPresenters() {
        // Returns the single presenter created in initPresenters.
        return new Presenter[]{presenter};
    }

    @Override
    protected void initPresenters() {
        presenter = new PluginPresenter();
        presenter.attachView(this);
    }

    @Override
    public void onLoadComplete() {

    }

    @Override
    public void refreshData() {
        // Views are not touched here; the message is handled by PluginHandler, which calls
        // updateList.
        handler.sendEmptyMessage(1048577);
    }

    private void updateList(){
        // Redraws from the list the adapter got from the presenter, then hides the loading bar.
        pluginAdapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
    }

    private void onLoadFailed() {

    }

    public static class PluginHandler extends WeakHandler<PluginListActivity> {
        public PluginHandler(PluginListActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg, PluginListActivity activity) {
            // 1048577 is the code sent by refreshData and leads to updateList; 1048578 leads to
            // onLoadFailed; any other code is ignored.
            switch (msg.what) {
                case 1048577:
                    activity.updateList();
                    break;

                case 1048578:
                    activity.onLoadFailed();
                    break;
            }
        }
    }
}
