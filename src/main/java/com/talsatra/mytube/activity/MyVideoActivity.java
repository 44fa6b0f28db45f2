/*
 * Shows the videos found on the device as a list, loaded off the UI thread, with sorting by name,
 * date or size and an edit mode for choosing and deleting files. onCreate starts loadTask, which
 * fills mediaFiles either from a media store query or, when external storage is not mounted, by
 * scanning AppPaths.VIDEO_DIR; its onPostExecute builds the adapter over that list and sets
 * hasVideos. The options menu is rebuilt from hasVideos and editMode each time it is invalidated.
 * Deleting counts the selected flags in mediaFiles, asks for confirmation, then runs DeleteTask,
 * which replaces mediaFiles and the adapter with the entries that were kept.
 */
package com.talsatra.mytube.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.happy.vision.R;
import com.talsatra.entity.MediaFileInfo;
import com.talsatra.util.FileSortHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppPaths;
import unnamed.AppUtils;
import unnamed.DialogUtils;
import unnamed.IntentUtil;
import unnamed.MediaFileAdapter;
import unnamed.MediaQuery;

public class MyVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView videoListView;
    private MediaFileAdapter videoAdapter;
    private View deleteLayout;
    private View discoverButton;
    private View emptyView;
    private MediaQuery mediaQuery;
    /**
     * Toggled only by enterEditMode and exitEditMode; back and home leave edit mode before
     * closing, and the menu offers Cancel instead of Sort and Edit while it is set.
     */
    private boolean editMode = false;
    /**
     * Filled by a loading task, scanned for selected flags by the delete button, and replaced by
     * DeleteTask's result, so each of these works on whatever list is current.
     */
    private ArrayList<MediaFileInfo> mediaFiles = new ArrayList<MediaFileInfo>();
    /**
     * Starts true and is reset after each load and delete; when false, onCreateOptionsMenu adds no
     * items at all.
     */
    private boolean hasVideos = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvideos);

        mediaQuery = new MediaQuery(this);
        videoListView = (ListView) findViewById(R.id.my_videos_list);
        deleteLayout = findViewById(R.id.myvideo_delete_layout);
        discoverButton = findViewById(R.id.myvideo_discover_btn);
        emptyView = findViewById(R.id.myvideo_empty_view);
        // Hidden until loadTask's result decides between the list and the empty view.
        emptyView.setVisibility(View.GONE);
        deleteLayout.setOnClickListener(this);
        discoverButton.setOnClickListener(this);

        setupActionBar();
        // loadTask is one AsyncTask instance and an AsyncTask can run only once, so loading
        // happens once per activity; later changes come from DeleteTask.
        executeTask(loadTask);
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
    }

    /**
     * From Honeycomb on, plain execute runs tasks one after another, so the thread pool executor
     * is chosen to let this task run alongside others; older versions only have execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void executeTask(AsyncTask<Void, Void, Void> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.my_videos);
        getSupportActionBar().show();
    }

    /**
     * Appends to mediaFiles without clearing it, so a caller wanting a fresh list must reset it
     * first. listFiles returns null on an I/O error, in which case nothing is added.
     */
    private void scanDirectory(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles(MediaQuery.getFileFilter());
            if (files != null) {
                boolean canReadDuration = false;
                // MediaMetadataRetriever exists only from GINGERBREAD_MR1, so on older versions
                // durations are not read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    canReadDuration = true;
                }
                // One retriever is reused for every file and released once after the loop.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String extension = AppUtils.getFileExtension(f.getName());
                    // skip empty files and temporary / metadata files
                    if ((f.length() > 0) && (!TextUtils.isEmpty(extension)) && (!TextUtils.equals(extension, "tmp")) && (!TextUtils.equals(extension, "json")) && (!TextUtils.equals(extension, "uuid"))) {
                        MediaFileInfo fileInfo = new MediaFileInfo();
                        fileInfo.canRead = f.canRead();
                        fileInfo.canWrite = f.canWrite();
                        fileInfo.isHidden = f.isHidden();
                        fileInfo.fileName = f.getName();
                        fileInfo.modifiedDate = f.lastModified();
                        fileInfo.filePath = f.getAbsolutePath();
                        fileInfo.fileSize = f.length();
                        // Every file that passes the filter is tagged Video, whatever its
                        // extension.
                        fileInfo.fileType = MediaFileInfo.FileCategory.Video;
                        // A file the retriever can't open, or without a duration, is listed
                        // with the default duration.
                        if (canReadDuration){
                            try {
                                retriever.setDataSource(f.getAbsolutePath());
                                fileInfo.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } catch (RuntimeException e) {
                            }
                        }
                        mediaFiles.add(fileInfo);
                    }
                }
                // A failure while releasing is ignored, so it cannot abort the load.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shared by loading and the sort menu; the method set by a menu choice stays in effect, and
     * the directory-scan branch of loadTask sorts with whatever method is set at that time.
     */
    FileSortHelper sortHelper = new FileSortHelper();

    /**
     * Replaces mediaFiles with a new list built from media store rows, keeping only rows whose
     * file still exists and is not empty, then sorts by date.
     */
    protected void loadVideosFromMediaStore(){
        mediaFiles = new ArrayList<MediaFileInfo>();

        Cursor cursor = mediaQuery.query(MediaFileInfo.FileCategory.Video);
        if (cursor != null) {
            boolean canReadDuration = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                canReadDuration = true;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            while (cursor.moveToNext()) {
                MediaFileInfo fileInfo = AppUtils.getMediaFileInfoFromCursor(cursor);
                if (fileInfo!= null) {
                    // One try covers the file check and the duration read, so if the retriever
                    // cannot open a file or it has no parsable duration, that entry is dropped
                    // here, unlike scanDirectory, which keeps such files.
                    try{
                        File f = new File(fileInfo.filePath);
                        if (f.exists() && (f.length() > 0)) {
                            fileInfo.fileType = MediaFileInfo.FileCategory.Video;
                            // The date from the file system overrides whatever the cursor row
                            // supplied, so the date sort follows the files themselves.
                            fileInfo.modifiedDate = f.lastModified();
                            if (canReadDuration){
                                retriever.setDataSource(fileInfo.filePath);
                                fileInfo.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            }
                            mediaFiles.add(fileInfo);
                        }

                    }catch (Exception e){
                    }
                }
            }
            // Closed only after every row has been read.
            cursor.close();
            try {
                retriever.release();
            } catch (Exception e) {
            }

            // The media store list is always sorted by date here, whatever method the sort menu
            // set before.
            sortHelper.setSortMethod(FileSortHelper.SortMethod.date);
            Collections.sort(mediaFiles, sortHelper.getComparator());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The numeric ids are the ones given in onCreateOptionsMenu: 11 Edit, 12 Cancel, and 21,
        // 22 and 23 for sorting by name, date and size.
        switch (item.getItemId()) {
            case android.R.id.home:
                // In edit mode, home leaves edit mode instead of closing the screen.
                if (editMode){
                    exitEditMode();
                }else{
                    finish();
                }
                return true;
            case 11:
                enterEditMode();
                break;
            case 12:
                exitEditMode();
                break;
            case 21:
                sortHelper.setSortMethod(FileSortHelper.SortMethod.name);
                Comparator<MediaFileInfo> comparator = sortHelper.getComparator();
                // Sorting goes through the adapter, which is null until loading has produced at
                // least one video.
                if (videoAdapter != null) {
                    videoAdapter.sort(comparator);
                }
                break;
            case 22:
                sortHelper.setSortMethod(FileSortHelper.SortMethod.date);
                comparator = sortHelper.getComparator();
                if (videoAdapter != null) {
                    videoAdapter.sort(comparator);
                }
                break;
            case 23:
                sortHelper.setSortMethod(FileSortHelper.SortMethod.size);
                comparator = sortHelper.getComparator();
                if (videoAdapter != null) {
                    videoAdapter.sort(comparator);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A first back press in edit mode only leaves edit mode; the next one closes the screen.
        if (editMode){
            exitEditMode();
        }else{
            super.onBackPressed();
        }
    }

    private void enterEditMode() {
        editMode = true;
        // Invalidating makes onCreateOptionsMenu run again, so the Cancel item replaces Sort and
        // Edit.
        supportInvalidateOptionsMenu();
        if (videoAdapter!= null){
            videoAdapter.setSelectionMode(editMode);
            videoAdapter.notifyDataSetChanged();
        }
        deleteLayout.setVisibility(View.VISIBLE);
    }

    private void exitEditMode() {
        editMode = false;
        supportInvalidateOptionsMenu();
        if (videoAdapter!= null){
            videoAdapter.setSelectionMode(editMode);
            videoAdapter.notifyDataSetChanged();
        }
        // Hides the delete bar and, through the menu rebuild, brings back Sort and Edit.
        deleteLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each invalidate; with no videos it stays empty.
        if (hasVideos){
            if (editMode){
                MenuItem item = menu.add(Menu.FIRST, 12, 1, "Cancel");
                item.setIcon(R.drawable.tube_nav_icon_cancel);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }else{
                SubMenu subMenu = menu.addSubMenu(Menu.FIRST, 13, 0, "SORT");
                // The date option is listed first, matching the date order used after a media
                // store load.
                subMenu.add(Menu.FIRST + 1, 22, 1, R.string.sort_name_time);
                subMenu.add(Menu.FIRST + 1, 21, 2, R.string.sort_name_name);
                subMenu.add(Menu.FIRST + 1, 23, 3, R.string.sort_name_size);
                MenuItem sortItem = subMenu.getItem();
                sortItem.setIcon(R.drawable.tube_nav_icon_sort);
                sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem editItem = menu.add(Menu.FIRST, 11, 1, "Edit");
                editItem.setIcon(R.drawable.tube_nav_icon_delete);
                editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try{
                MediaFileInfo video = (MediaFileInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(video.filePath)), "video/*");
                IntentUtil.startActivity(MyVideoActivity.this, intent);
                MobclickAgent.onEvent(MyVideoActivity.this, "WATCH_VIDEO_FORM_MYVIDEO");
            }catch (Exception e){

            }
        }
    };

    /**
     * Returning true consumes the long press, so the ordinary click listener does not also fire.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            enterEditMode();
            return true;
        }
    };

    /**
     * The progress dialog is created and shown in onPreExecute on the UI thread and dismissed in
     * onPostExecute.
     */
    protected AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MyVideoActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With external storage mounted the media store is queried; otherwise only the app's
            // own video directory is scanned and sorted with the current sort method.
            if (AppUtils.isExternalStorageMounted()){
                loadVideosFromMediaStore();
            }else{
                scanDirectory(AppPaths.VIDEO_DIR);
                Collections.sort(mediaFiles, sortHelper.getComparator());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // The adapter and both item listeners are set only when videos were found; otherwise
            // only the empty view is shown.
            if (mediaFiles!=null && mediaFiles.size()>0){
                hasVideos = true;
                emptyView.setVisibility(View.GONE);
                videoListView.setVisibility(View.VISIBLE);
                videoAdapter = new MediaFileAdapter(MyVideoActivity.this, mediaFiles);
                videoListView.setAdapter(videoAdapter);
                videoListView.setOnItemClickListener(itemClickListener);
                videoListView.setOnItemLongClickListener(itemLongClickListener);
            }else{
                hasVideos = false;
                videoListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            // hasVideos may have just changed, so the menu is rebuilt to add or drop its items.
            supportInvalidateOptionsMenu();
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.myvideo_discover_btn:
                // Opens the main screen and closes this one, so back does not return here.
                startActivity(new Intent(MyVideoActivity.this, MainActivity.class));
                finish();
                break;
            case R.id.myvideo_delete_layout:
                // Selection is read from the selected flags on mediaFiles. With nothing selected,
                // a toast is shown instead of the confirm dialog.
                int count = mediaFiles.size();
                int selectedCount = 0;
                for (int i = 0; i < count; i++) {
                    MediaFileInfo info = mediaFiles.get(i);
                    if (info.selected) {
                        selectedCount+=1;
                    }
                }
                if (selectedCount>0){
                    DialogUtils.Builder builder = new DialogUtils.Builder(MyVideoActivity.this);
                    builder.setMessage(getString(R.string.video_delete_file));
                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts the deletion; cancelling only closes the dialog.
                            deleteSelected();
                        }
                    });
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }else{
                    Toast.makeText(MyVideoActivity.this, getString(R.string.select_none), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Kept between deletions so a request made while a deletion is running can be detected.
     */
    private DeleteTask deleteTask;

    /**
     * A new task is created when there is none or the last one finished, and it is run only while
     * PENDING. For example, a second confirmation while the first task is RUNNING neither replaces
     * nor restarts it, so it is ignored.
     */
    private void deleteSelected(){
        if (deleteTask == null){
            deleteTask = new DeleteTask();
        }
        if (deleteTask.getStatus() == AsyncTask.Status.FINISHED){
            deleteTask = new DeleteTask();
        }
        if (deleteTask.getStatus() == AsyncTask.Status.PENDING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                deleteTask.execute(new Void[0]);
            }
        }
    }

    /**
     * Works out the surviving entries in the background, then on the UI thread replaces mediaFiles
     * and the adapter with them.
     */
    class DeleteTask extends AsyncTask<Void,Void,ArrayList<MediaFileInfo>>{

        private DeleteTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<MediaFileInfo> list) {
            super.onPostExecute(list);
            mediaFiles = list;
            // A new adapter is built over the kept list; exitEditMode below then turns selection
            // mode off on it.
            videoAdapter = new MediaFileAdapter(MyVideoActivity.this, list);
            videoListView.setAdapter(videoAdapter);
            if (mediaFiles!=null && mediaFiles.size()>0){
                hasVideos = true;
                emptyView.setVisibility(View.GONE);
                videoListView.setVisibility(View.VISIBLE);
            }else{
                hasVideos = false;
                videoListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            supportInvalidateOptionsMenu();
            // Runs after the new adapter is set, so it is the new adapter that leaves selection
            // mode and the delete bar is hidden.
            exitEditMode();
        }

        @Override
        protected ArrayList<MediaFileInfo> doInBackground(Void... params) {
            ArrayList<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
            // Reads mediaFiles as it is at run time; unselected entries are copied over unchanged.
            int count = mediaFiles.size();
            for (int i = 0; i < count; i++) {
                MediaFileInfo info = mediaFiles.get(i);
                if (!info.selected){
                    list.add(info);
                }else{
                    // A selected entry with an empty path is dropped from the list without
                    // touching storage; one whose file can't be deleted stays.
                    if (!TextUtils.isEmpty(info.filePath)){
                        File file = new File(info.filePath);
                        // An entry is kept only when delete fails and the file still exists; a
                        // file that was already gone counts as deleted and its entry is dropped.
                        if (!file.delete() && file.exists()) {
                            list.add(info);
                        }
                    }
                }
            }
            return list;
        }
    }
}
