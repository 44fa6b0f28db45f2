/*
 * Shows the download list and lets the user enter an edit mode, select entries and delete them,
 * optionally removing their files as well. setupDownloads builds a DownloadListModel from
 * DownloadDao.queryCompletedDownloads and wraps it in an adapter registered with DownloadManager2;
 * the adapter is unregistered on destroy and before any replacement. The adapter reports selection
 * changes through onSelectionChanged, which recounts selectedCount from the model's
 * isCacheStr2Enabled flags. The delete bar reads that count, asks for confirmation and hands the
 * flagged beans to deleteSelected on a worker thread. hasItems and editMode together decide which
 * single toolbar item onCreateOptionsMenu adds, so each place that changes them calls
 * supportInvalidateOptionsMenu.
 */
package com.talsatra.mytube.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.happy.vision.R;
import com.talsatra.download.MulitDownloadBean;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import unnamed.ConfirmDialog;
import unnamed.DownloadDao;
import unnamed.DownloadListAdapter;
import unnamed.DownloadListModel;
import unnamed.DownloadManager2;

public class DownloadManagerActivity extends AppCompatActivity implements
        View.OnClickListener, DownloadListAdapter.SelectionListener {
    private ListView listView;
    private DownloadListAdapter adapter;
    /**
     * Set only by updateEmptyState; while false, onCreateOptionsMenu adds no item, so edit mode
     * cannot be entered from the toolbar on an empty list.
     */
    private boolean hasItems;
    private boolean editMode = false;
    private View deleteLayout;
    private View emptyView;
    private ProgressDialog progressDialog;
    private DownloadListModel listModel;
    private View discoverButton;
    /**
     * Number of beans whose isCacheStr2Enabled flag is set, recomputed in onSelectionChanged and
     * zeroed when a delete is confirmed; the delete bar only shows a toast while it is 0.
     */
    private int selectedCount;

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be looked up before initData, because setupDownloads ends in
        // updateEmptyState, which toggles listView and emptyView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_download_manager);
        setupActionBar();
        listView = (ListView) findViewById(R.id.download_list);
        deleteLayout = findViewById(R.id.download_delete_layout);
        emptyView = findViewById(R.id.download_empty_view);
        discoverButton = findViewById(R.id.download_discover_btn);
        discoverButton.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        initData();

        MobclickAgent.onEvent(getApplicationContext(), "ENTER_DOWNLOADMANAGER");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the adapter so DownloadManager2 stops delivering updates to the list of a
        // destroyed activity.
        DownloadManager2.removeListener(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);     
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.download_list);
        getSupportActionBar().show();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 and 2 are the Edit and Cancel items added in onCreateOptionsMenu and fall through
        // to the superclass result; Up is consumed here and, like Back, first leaves edit mode
        // before it closes the screen.
        switch (item.getItemId()) {
            case 1:
                enterEditMode();
                break;
            case 2:
                exitEditMode();
                break;
            case android.R.id.home:
                if(editMode) {
                    exitEditMode();
                } else {
                    finish();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        if(editMode) {
            exitEditMode();
        } else {        
            super.onBackPressed();
        }
    }

    private void enterEditMode() {
        editMode = true;
        // Invalidating the menu makes onCreateOptionsMenu run again and swap Edit for Cancel; the
        // adapter is then switched and redrawn, and the delete bar appears.
        supportInvalidateOptionsMenu();
        
        if (adapter != null) {
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
        deleteLayout.setVisibility(View.VISIBLE);
    }

    private void exitEditMode() {
        editMode = false;
        // Mirror of enterEditMode: brings back the Edit item, redraws the rows out of edit mode
        // and hides the delete bar.
        supportInvalidateOptionsMenu();

        if (adapter != null) {
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
        deleteLayout.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds at most one item: Cancel (id 2) while editing, otherwise Edit (id 1), and nothing
        // when the list is empty.
        if (hasItems) {
            if (editMode) {
                MenuItem cancelItem = menu.add(1, 2, 1, "Cancel");
                cancelItem.setIcon(R.drawable.tube_nav_icon_cancel);
                cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem deleteItem = menu.add(1, 1, 1, "Edit");            
                deleteItem.setIcon(R.drawable.tube_nav_icon_delete);
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    public void refreshList() {
        adapter.enableDeferredRefresh();
        // Setting the adapter again rebuilds the ListView from the current model; afterwards the
        // empty view and menu are brought in line with the item count.
        listView.setAdapter(adapter);
        updateEmptyState();
    }
    
    public void updateEmptyState() {
        // A count of 0 or below hides the list and shows the empty view with its discover button;
        // the menu is invalidated in both branches because hasItems may have flipped.
        if (listModel.getItemCount() <= 0) {
            hasItems = false;
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            hasItems = true;
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        supportInvalidateOptionsMenu();
    }

    public void setupDownloads() {
        listModel = DownloadListModel.create(getApplicationContext(),             
                DownloadDao.queryCompletedDownloads(getApplicationContext()));
        // The previous adapter is unregistered before it is replaced, so only the new one stays
        // attached; on the first call from onCreate this passes null.
        DownloadManager2.removeListener(adapter);
        adapter = new DownloadListAdapter(this, listModel);
        adapter.setSelectionListener(this);
        DownloadManager2.addListener(
                getApplicationContext(), adapter,               
                3);
        refreshList();
    }
    
    public void initData() {
        setupDownloads();
    }

    private void showConfirmDialog(String title, String positiveLabel,
            DialogInterface.OnClickListener cancelListener, ConfirmDialog.OnConfirmListener confirmListener) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelListener(cancelListener);
        builder.setConfirmListener(confirmListener);
        builder.create().show();
    }
    
    protected void showProgress(boolean isCancelable) {
        // The dialog is created once and reused, so isCancelable only takes effect on that first
        // creation; later calls just show the same dialog again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(
                    DownloadManagerActivity.this, 
                    "Loading...",
                    "Please wait...",
                    true, 
                    isCancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            // Replaces the dialog's standard title and message content with the app's loading
            // layout.
            progressDialog.setContentView(R.layout.tube_loading);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                }

            });
        } else {
            progressDialog.show();
        }
    }

    protected void dismissProgress() {
        // Exceptions from dismiss are swallowed so a late call, for example after the window has
        // gone, cannot crash the UI thread.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {

        }
    }

    protected void deleteSelected(final boolean deleteFile) {
        showProgress(true);
        // On a worker thread, every bean flagged by isCacheStr2Enabled in the unfinished or
        // finished list is collected and removed from the model by its unique key.
        // DownloadManager2.resetBeans then receives the collected beans together with deleteFile,
        // the choice made in the confirm dialog.
        new Thread(new Runnable() {
            public void run() {
                // When reached from the confirm handler, selectedCount is already 0, so this array
                // is empty and toArray allocates a new one sized to beansToRestart.
                MulitDownloadBean[] beanArray = new MulitDownloadBean[selectedCount];
                ArrayList<MulitDownloadBean> beansToRestart = new ArrayList<MulitDownloadBean>();
                for (MulitDownloadBean bean : listModel
                        .getUnfinishedBeans()) {
                    if (bean.isCacheStr2Enabled()) {
                        beansToRestart.add(bean);
                        listModel.removeBean(bean.getUniqueKey());
                    }
                }
                for (MulitDownloadBean bean : listModel.getFinishedBeans()) {
                    if (bean.isCacheStr2Enabled()) {
                        beansToRestart.add(bean);
                        listModel.removeBean(bean.getUniqueKey());
                    }
                }
                ArrayList<String> fileUids = new ArrayList<String>();
                for (int i = 0; i < beansToRestart.size(); i++) {
                    fileUids.add(beansToRestart.get(i).getFileUid());
                }
                DownloadManager2.resetBeans(getApplicationContext(),
                        beansToRestart.toArray(beanArray), deleteFile);

                // Views may only be touched on the UI thread, where the progress dialog closes,
                // edit mode ends and the empty state and menu are recomputed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        exitEditMode();
                        updateEmptyState();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
      
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.download_discover_btn: {
                // Opens the in-app browser on a start page and closes this screen.
                BrowserActivity.start(this, "http://www.youtube.com");
                finish();
                break;
            }
            case R.id.download_delete_layout: {
                // With nothing selected only a toast is shown and no dialog opens.
                if (selectedCount == 0) {
                    Toast.makeText(this,
                            getString(R.string.select_none),
                            Toast.LENGTH_SHORT).show();
                } else {
                 

               DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    };

               ConfirmDialog.OnConfirmListener confirmListener = new ConfirmDialog.OnConfirmListener() {

                        @Override
                        public void onConfirm(
                                DialogInterface dialog,
                                    boolean deleteFile) {
                            dialog.dismiss();
                               // The count is cleared before deletion starts; onSelectionChanged
                               // rebuilds it from the model on the next selection change.
                               selectedCount = 0;
                            deleteSelected(deleteFile);
                        }

                    };

                    // The title replaces the literal "%1$" in the delete_confirm text with the
                    // count, so with 3 selected that marker becomes "3".
                    showConfirmDialog(
                            getString(R.string.delete_confirm)
                                .replace("%1$", selectedCount + ""),
                            getString(R.string.manageapp_appdownload_deletefile), 
                            cancelListener, confirmListener);
                    
                }
                break;
            }
        }
    }

    @Override
    public void onSelectionChanged() {
        // Recounts from scratch over both bean lists instead of adjusting by one, so after each
        // call the count matches the flags. For example, 2 flagged unfinished and 1 flagged
        // finished beans give 3 and enable the delete bar, while 0 disables it.
        selectedCount = 0;
        for (MulitDownloadBean bean : listModel
                .getUnfinishedBeans()) {
            if (bean.isCacheStr2Enabled()) {
                selectedCount++;
            }
        }
        for (MulitDownloadBean bean : listModel
                .getFinishedBeans()) {
            if (bean.isCacheStr2Enabled()) {
                selectedCount++;
            }
        }

        if (selectedCount != 0) {
            enableDeleteButton();
        } else {
            disableDeleteButton();
        }
    }
    
    private void disableDeleteButton() {
        deleteLayout.setEnabled(false);
    }
    
    private void enableDeleteButton() {
        deleteLayout.setEnabled(true);
    }
    
}
