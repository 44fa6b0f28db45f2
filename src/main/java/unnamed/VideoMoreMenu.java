/*
 * Builds a popup menu anchored to a row's view and acts on the chosen item for one video file.
 * Play and share send the file's Uri to other apps. Delete asks first, then removes the file and
 * the row from the adapter it was given. Callers build one menu per row tap and call show.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.happy.vision.R;
import com.talsatra.entity.MediaFileInfo;

import java.io.File;

/**
 * The "more" popup of a My videos row: play, share or delete that video.
 */
public class VideoMoreMenu implements PopupMenu.OnMenuItemClickListener {
    /**
     * These ids are what onMenuItemClick switches on, so they must stay distinct; the order
     * argument in the constructor sets play, share, delete top to bottom.
     */
    private static final int ITEM_PLAY = 1;
    private static final int ITEM_SHARE = 2;
    private static final int ITEM_DELETE = 3;

    private final Context context;
    private final MediaFileInfo info;
    private final MediaFileAdapter adapter;
    private final PopupMenu popupMenu;

    public VideoMoreMenu(Context context, View anchor, MediaFileInfo info, MediaFileAdapter adapter) {
        this.context = context;
        this.info = info;
        this.adapter = adapter;
        popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenu().add(0, ITEM_PLAY, 0, R.string.screens_play);
        popupMenu.getMenu().add(0, ITEM_SHARE, 1, R.string.share);
        popupMenu.getMenu().add(0, ITEM_DELETE, 2, R.string.delete);
        popupMenu.setOnMenuItemClickListener(this);
    }

    public void show() {
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Uri uri = Uri.fromFile(new File(info.filePath));
        switch (item.getItemId()) {
            case ITEM_PLAY:
                Intent play = new Intent(Intent.ACTION_VIEW);
                play.setDataAndType(uri, "video/*");
                IntentUtil.startActivity(context, play);
                return true;
            case ITEM_SHARE:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser lists every app that can receive a video stream, titled with the
                // same share string as the menu item.
                IntentUtil.startActivity(context, Intent.createChooser(share, context.getString(R.string.share)));
                return true;
            case ITEM_DELETE:
                // Deleting waits for the dialog's positive button; the negative button only closes
                // it.
                new DialogUtils.Builder(context)
                        .setMessage(context.getString(R.string.screens_delete_video, info.fileName))
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file goes first, then the row, so the list matches the
                                // folder once the dialog closes.
                                new File(info.filePath).delete();
                                adapter.remove(info);
                            }
                        })
                        .setNegativeButton(null)
                        .create().show();
                return true;
            // Returning false lets the popup treat any other item as not handled here.
            default:
                return false;
        }
    }
}
