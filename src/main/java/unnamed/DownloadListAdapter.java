/*
 * Drives a download manager list that shows a header row for unfinished items and one for finished
 * items, plus one row per download bean, all read from a DownloadListModel. Download updates
 * arrive through onListChanged and reach updateBeans either directly or through a handler on the
 * main looper. updateBeans merges them into the model and then either refreshes the whole list or
 * rebinds only the rows it touched. Rows are found again for those rebinds through two maps, keyed
 * by bean unique key, that getView fills as it binds. Clicks on rows, headers and the popup menu
 * become DownloadManager2 calls, intents, confirm dialogs or changes to the per-bean selection
 * flag set through setCacheStr2Enabled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.happy.vision.R;
import com.talsatra.download.ChildState;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;
import com.talsatra.mytube.activity.DownloadManagerActivity;
import com.talsatra.view.CheckableLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A single adapter instance is the click listener for the action, info, checkbox, header delete
 * and header check-all views of every row, and it also receives list updates as a
 * DownloadListener.
 */
public class DownloadListAdapter extends BaseAdapter implements
        View.OnClickListener, DownloadListener {

    /**
     * Header check states for the two sections. getView applies them to the header check boxes,
     * and toggleSelectAll and toggleItemChecked set them.
     */
    private boolean downloadingAllChecked = false;
    private boolean downloadedAllChecked = false;
    private DownloadManagerActivity activity;
    private DownloadListModel dataSource;
    /**
     * When true, getView hides each row's action button and shows its checkbox layout and the
     * header check-all view instead.
     */
    private boolean editMode;
    private SelectionListener selectionListener;
    /**
     * Maps a bean unique key, or the DOWNLOADING marker, to the holder last bound to it. The
     * holder is held weakly so a dropped row view does not stay reachable from here.
     */
    private Map<String, WeakReference<ViewHolder>> titleHolders;
    /**
     * Reverse map from holder to the key it is currently bound to. findTitleHolder checks a
     * forward lookup against it, so a recycled holder is not repainted for its old key.
     */
    private Map<ViewHolder, String> titleHolderKeys;
    private LayoutInflater inflater;
    private Handler handler;
    private View menuView;
    private PopupWindow menuPopup;
    private MoreMenuClickListener moreMenuListener;
    /**
     * Set once through enableDeferredRefresh and never cleared in this class. While it is set,
     * onListChanged posts updates to the handler instead of merging them at once.
     */
    private boolean deferRefresh;
    /**
     * Key for the row position in View.setTag(int, Object). A key for that call must be an
     * application resource id, which is why R.id.tag_position is used.
     */
    private int tagPositionKey = R.id.tag_position;

    /**
     * Builds the popup for finished rows once and reuses it for every row. Its three buttons share
     * the same MoreMenuClickListener that the rows' more buttons use.
     */
    public DownloadListAdapter(DownloadManagerActivity activity,
                               DownloadListModel dataSource) {
        this.dataSource = dataSource;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        titleHolders = new HashMap<>();
        titleHolderKeys = new WeakHashMap<>();
        // The handler runs on the activity's main looper, so updates posted from onListChanged
        // touch the model and views on the UI thread.
        handler = new DownloadMessageHandler(activity.getMainLooper(), this);
        menuView = activity.getLayoutInflater().inflate(
                R.layout.layout_downloads_menu, null);
        // getMoreMenuListener creates the listener on its first call here. The later calls and
        // every row's more button get that same instance.
        menuView.findViewById(R.id.download_btn_delete).setOnClickListener(
                getMoreMenuListener());
        menuView.findViewById(R.id.download_btn_share).setOnClickListener(
                getMoreMenuListener());
        menuView.findViewById(R.id.download_btn_redownload)
                .setOnClickListener(getMoreMenuListener());
        // The popup is 156 dp wide and 159 dp high and is focusable, as the last constructor
        // argument is true.
        int popupHeight = AppUtils.dpToPx(activity, 159.0F);
        menuPopup = new PopupWindow(menuView, AppUtils.dpToPx(activity, 156.0F),
                popupHeight, true);
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        // A background drawable, here fully transparent, is needed on older platform versions for
        // an outside-touchable popup to be dismissed by a tap outside it.
        menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Call this before updates start if onListChanged may be invoked off the UI thread. After the
     * call, every update goes through the handler.
     */
    public void enableDeferredRefresh() {
        deferRefresh = true;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Merges each bean into dataSource and also uses the list as a work queue: every input entry
     * is removed, and only held beans whose rows need a rebind are left in it. The caller's list
     * is therefore changed. With shouldUpdateUi false the model is still updated, but nothing is
     * appended, notified or rebound.
     */
    private void updateBeans(List<MulitDownloadBean> beans, boolean shouldUpdateUi) {
        boolean dataChanged = false;
        // Walks backwards so that beans.remove(i) and the appends below never shift an entry that
        // is still to be visited. Example with shouldUpdateUi true and [A new, B known and
        // downloading]: B appends its held copy, giving [A,B,heldB], then index 1 is removed,
        // giving [A,heldB]. A is added to the model and marks dataChanged, and removing index 0
        // leaves [heldB].
        for (int i = beans.size() - 1; i >= 0; i--) {
            MulitDownloadBean bean = beans.get(i);
            // Back in the initial state without a pending redownload: drop it
            if (bean.getState() == DownloadState.STATE_INIT
                    && !ChildState.isChildState(bean.getChildState(),
                    ChildState.CHILD_INIT_REDOWNLOAD)) {
                // Only a removal that really took an item out of the model counts. If the model is
                // then empty, message 1 with no payload makes the handler skip the merge and call
                // activity.updateEmptyState.
                if (dataSource.removeBean(bean.getUniqueKey()) != null
                        && shouldUpdateUi) {
                    if (dataSource.getItemCount() > 0) {
                        dataChanged = true;
                    } else {
                        // Last item in list
                        handler.sendEmptyMessage(1);
                    }
                }
            } else {
                // Does not exist in list, new item came
                if (!dataSource.containsBean(bean.getUniqueKey())) {
                    // A copy is stored, so later changes to the incoming bean do not reach the
                    // model until they are copied in again.
                    dataSource.addBean(bean.copy());
                    if (shouldUpdateUi) {
                        dataChanged = true;
                    }
                } else {
                    MulitDownloadBean heldBean = dataSource
                            .getBean(bean.getUniqueKey());
                    boolean refreshState = false;
                    // A finished bean goes through dataSource.updateBean and forces a full
                    // refresh. It is not copied into heldBean in this branch.
                    if (bean.getState() == DownloadState.STATE_FINISH) {
                        if (shouldUpdateUi) {
                            dataChanged = true;
                        }
                        updateBean(bean);
                    } else {
                        // While the model still reports this key as finished but the new state is
                        // waiting, preparing or downloading, dataSource.updateBean is called and a
                        // full refresh is requested in place of a single-row rebind. Any other
                        // state only copies fields.
                        if (dataSource.isFinished(bean)) {
                            switch (bean.getState()) {
                                case STATE_WAITING:
                                case STATE_PREPARE:
                                case STATE_DOWNING:
                                    dataSource.updateBean(bean);
                                    refreshState = true;
                                    break;
                                default:
                                    refreshState = false;
                                    break;
                            }
                        } else {
                            refreshState = false;
                        }
                        // Copies the new values into the model's own instance, so the row rebound
                        // from heldBean shows them.
                        bean.copyTo(heldBean);
                        if (shouldUpdateUi) {
                            if (refreshState) {
                                dataChanged = true;
                            } else {
                                // Rebind this item's row only
                                beans.add(heldBean);
                            }
                        }
                    }
                }
            }
            // Removes the entry just handled. Entries appended during this pass sit above i and
            // are never visited.
            beans.remove(i);
        }
        // A full refresh rebinds every visible row, so the queued single-row rebinds run only when
        // no structural change happened. In the example above, heldB is skipped because adding A
        // set dataChanged.
        if (dataChanged) {
            notifyDataSetChanged();
        } else if (beans.size() > 0) {
            for (int i = 0; i < beans.size(); i++) {
                bindDownloadItem(beans.get(i));
            }
        }
    }

    private void updateBean(MulitDownloadBean bean) {
        dataSource.updateBean(bean);
    }

    /**
     * Repaints the one row currently bound to the bean's key, without a full list refresh. Nothing
     * happens if no live holder still maps to that key.
     */
    @SuppressLint("NewApi")
    private void bindDownloadItem(MulitDownloadBean bean) {
        ViewHolder holder = findTitleHolder(bean.getUniqueKey());
        // The row may be off screen, or recycled for another item, in which case findTitleHolder
        // has already dropped the stale entry.
        if (holder == null) {
            return;
        }

        // Resets the icon's margins and scale type on every bind, since a recycled row may have
        // been laid out differently before.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        holder.icon.setLayoutParams(layoutParams);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // View.setBackground exists only from API 16. Older versions use the earlier
        // setBackgroundDrawable call to clear the icon background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.iconBackground.setBackground(null);
        } else {
            holder.iconBackground.setBackgroundDrawable(null);
        }
        holder.iconBackground.setVisibility(View.VISIBLE);

        // Progress max and progress values are both in the bean's KB figures, so the bar's ratio
        // equals current over total.
        holder.progressBar.setMax(bean.getContentLengthKb());
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.contentAppLayout.setVisibility(View.GONE);

        switch (bean.getState()) {
            case STATE_WAITING:
                holder.progressBar.setVisibility(View.GONE);
                holder.actionButton.setImageResource(R.drawable.tube_pause_button_selector);
                holder.singleText.setText(R.string.txt_down_waiting);
                holder.singleText.setVisibility(View.VISIBLE);
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.remainTimeText.setVisibility(View.GONE);
                break;
            case STATE_PREPARE:
                holder.progressBar.setVisibility(View.GONE);
                holder.actionButton.setImageResource(R.drawable.tube_pause_button_selector);
                holder.singleText.setText(R.string.txt_down_connecting);
                holder.singleText.setVisibility(View.VISIBLE);
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.remainTimeText.setVisibility(View.GONE);
                break;
            case STATE_DOWNING:
                // While downloading, the primary progress shows the downloaded amount and the
                // secondary progress is cleared. Paused and failed rows do the reverse.
                holder.progressBar.setProgress(bean.getCurrentLengthKb());
                holder.progressBar.setSecondaryProgress(0);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.tube_pause_button_selector);
                holder.leftText.setText(AppUtils.formatSize(bean.getSpeed(), 0)+"/s ");
                holder.leftText.setTextColor(activity.getResources().getColor(R.color.green_light));
                holder.leftText.setVisibility(View.VISIBLE);
                holder.rightText.setText(bean.getCurSize() +"/"+ bean.getSize());
                holder.rightText.setVisibility(View.VISIBLE);
                holder.singleText.setVisibility(View.GONE);
                // The speed-zero guard skips the division, which in float arithmetic would give
                // infinity instead of a time.
                if (bean.getSpeed() != 0) {
                    holder.remainTimeText.setVisibility(View.VISIBLE);
                    // Remaining time is the bytes still missing divided by the speed. For example,
                    // (10,000,000 - 4,000,000) / 200,000 = 30, passed to formatDuration as 30.
                    // Casting to long drops any fraction.
                    float remainTime = (float) (bean.getContentLength() - bean
                            .getCurrentLength()) / (float) bean.getSpeed();
                    holder.remainTimeText.setText(AppUtils.formatDuration((long) remainTime));
                } else {
                    holder.remainTimeText.setVisibility(View.GONE);
                }
                break;
            case STATE_PAUSE:
                holder.progressBar.setProgress(0);
                holder.progressBar.setSecondaryProgress(bean.getCurrentLengthKb());
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.tube_download_button_selector);
                // A pause with the CHILD_PAUSE_WAIT_WIFI child state shows the wait-for-Wi-Fi
                // text. Any other pause shows the plain paused text.
                if (bean.getChildState() == ChildState.CHILD_PAUSE_WAIT_WIFI.id) {
                    holder.singleText.setText(R.string.toast_down_waitwifi);
                } else {
                    holder.singleText.setText(R.string.paused);
                }
                holder.singleText.setVisibility(View.VISIBLE);
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.remainTimeText.setVisibility(View.GONE);
                break;
            case STATE_FAILED:
                holder.progressBar.setProgress(0);
                holder.progressBar.setSecondaryProgress(bean.getCurrentLengthKb());
                holder.progressBar.setVisibility(View.VISIBLE);

                holder.actionButton.setImageResource(R.drawable.tube_download_button_selector);
                holder.singleText.setText(R.string.paused);
                holder.singleText.setVisibility(View.VISIBLE);
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.remainTimeText.setVisibility(View.GONE);
                break;
            // Finished rows hide the progress bar and show the size on the left. showFinishedState
            // then hides the right text again and sets the play icon.
            case STATE_FINISH:
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.singleText.setVisibility(View.GONE);
                holder.leftText.setText(bean.getSize());
                holder.leftText.setTextColor(activity.getResources().getColor(R.color.appmanager_detail_txt));
                holder.leftText.setVisibility(View.VISIBLE);
                holder.rightText.setVisibility(View.VISIBLE);
                holder.remainTimeText.setVisibility(View.GONE);
                showFinishedState(bean, holder);
                break;

            default:
                break;
        }

        // The more button opens the menu for finished rows only. For every other state it shows a
        // cancel icon, because MoreMenuClickListener sends those rows straight to the delete flow.
        if (bean.getState() == DownloadState.STATE_FINISH) {
            holder.moreButton.setImageResource(R.drawable.tube_button_more);
        } else {
            holder.moreButton.setImageResource(R.drawable.ic_appmanager_cancel);
        }
        // Every row bind also relabels the unfinished header's button, since a single bean
        // changing state can flip it between Pause All and Start all.
        refreshPauseAllButton();

    }

    private void showFinishedState(MulitDownloadBean bean, ViewHolder holder) {
        holder.rightText.setVisibility(View.INVISIBLE);
        holder.actionButton.setImageResource(R.drawable.tube_play_button);
    }

    @Override
    public int getCount() {
        return dataSource == null ? 0 : dataSource.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hashCode as id when a non-null item exists at the position. It falls
        // back to the position itself, so an out-of-range position gives a value rather than an
        // exception.
        return dataSource != null && position < dataSource.getItemCount()
                && position >= 0
                && dataSource.getItem(position) != null ? dataSource.getItem(
                position).hashCode() : position;
    }

    @Override
    public Object getItem(int position) {
        return dataSource != null && position < dataSource.getItemCount()
                && position >= 0 ? dataSource.getItem(position) : null;
    }

    /**
     * Binds one of three item kinds: a download bean, the DOWNLOADING header marker or the
     * DOWNLOADED header marker. Each binding records which key the holder now shows, so that
     * updateBeans and refreshPauseAllButton can find the row later.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebugLog.log("===getView====position:" + position);
        ViewHolder holder = null;
        // Listeners are attached only when a view is inflated. A recycled view keeps them and only
        // gets fresh tags below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_downmanager_group,
                    null);
            holder.titleLayout = convertView.findViewById(R.id.downmanager_mtitle);
            holder.titleText = convertView
                    .findViewById(R.id.downmanager_mtitle_txt);
            holder.deleteButton = convertView
                    .findViewById(R.id.downmanager_mtitle_delbtn);
            holder.titleCheckBox = convertView
                    .findViewById(R.id.downmanager_mtitle_check_all);
            // titleCheckBox and titleCheckAll are looked up from the same id, so both fields refer
            // to one view.
            holder.titleCheckAll = convertView
                    .findViewById(R.id.downmanager_mtitle_check_all);
            holder.titleCheckAll.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);

            holder.infoLayout = convertView.findViewById(R.id.downmanager_minfo);
            holder.icon = convertView
                    .findViewById(R.id.downmanager_minfo_icon);
            holder.iconBackground = convertView
                    .findViewById(R.id.downmanager_minfo_iconbg);
            holder.remainTimeText = convertView.findViewById(R.id.downmanager_minfo_remain_time);
            holder.nameText = convertView
                    .findViewById(R.id.downmanager_minfo_name);
            holder.contentLayout = convertView
                    .findViewById(R.id.downloadmanager_content);
            holder.leftText = convertView
                    .findViewById(R.id.downmanager_minfo_content_left);
            holder.singleText = convertView
                    .findViewById(R.id.downmanager_minfo_content_single);
            holder.rightText = convertView
                    .findViewById(R.id.downmanager_minfo_content_right);
            holder.contentAppLayout = convertView
                    .findViewById(R.id.downloadmanager_content_app);
            holder.progressBar = convertView
                    .findViewById(R.id.downmanager_minfo_pb);
            holder.moreButton = convertView
                    .findViewById(R.id.downmanager_more);
            holder.actionButton = convertView
                    .findViewById(R.id.downmanager_minfo_action);
            holder.checkboxLayout = convertView
                    .findViewById(R.id.download_ll_checkbox);
            holder.selectBox = holder.checkboxLayout
                    .findViewById(R.id.download_select_box);

            holder.moreButton.setOnClickListener(getMoreMenuListener());
            holder.actionButton.setOnClickListener(this);
            holder.checkboxLayout.setOnClickListener(this);
            holder.infoLayout.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Object item = getItem(position);
        // Clears bean tags left from the item this recycled view showed before, so a click on a
        // header row finds no bean.
        holder.actionButton.setTag(null);
        holder.moreButton.setTag(null);
        holder.infoLayout.setTag(null);

        if (item != null) {
            if (editMode) {
                holder.deleteButton.setVisibility(View.INVISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                holder.checkboxLayout.setVisibility(View.VISIBLE);
                holder.titleCheckAll.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.checkboxLayout.setVisibility(View.GONE);
                holder.titleCheckAll.setVisibility(View.INVISIBLE);
            }

            // Click handlers read the bean and position back from these tags, so they must be set
            // on every bind of a bean row.
            if (item instanceof MulitDownloadBean) {
                holder.moreButton.setTag(item);
                holder.moreButton.setTag(tagPositionKey, position);
                holder.actionButton.setTag(item);
                holder.actionButton.setTag(tagPositionKey, position);
                holder.checkboxLayout.setTag(item);
                holder.checkboxLayout.setTag(R.id.tag_view, holder.selectBox);
                holder.infoLayout.setTag(item);

                MulitDownloadBean bean = (MulitDownloadBean) item;
                // Registers this holder under the bean key, which drops any earlier key mapping
                // for the holder.
                putTitleHolder(bean.getUniqueKey(), holder);
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.titleLayout.setVisibility(View.GONE);
                holder.nameText.setText(bean.getName());

                // With an empty getStr1 value, the icon is loaded from the local file at path plus
                // name. Otherwise getStr1 is loaded as the image source with center crop.
                if (TextUtils.isEmpty(bean.getStr1())) {
                    ImageLoader.with(activity).load(Uri.fromFile(new File((bean.getPath()+bean.getName())))).into(holder.icon);
                } else {
                    ImageLoader.with(activity).load(bean.getStr1()).centerCrop().into(holder.icon);
                }
                bindDownloadItem(bean);

                // The checkbox always mirrors the bean's own selection flag, so selection survives
                // row recycling.
                if(bean != null && bean.isCacheStr2Enabled()){
                    holder.selectBox.setChecked(true);
                }else{
                    holder.selectBox.setChecked(false);
                }
            } else if (dataSource.DOWNLOADING.equals(item)) {
                // The unfinished header is registered under the DOWNLOADING marker so that
                // refreshPauseAllButton can relabel its button after any row bind.
                putTitleHolder(dataSource.DOWNLOADING, holder);
                holder.deleteButton.setTag(dataSource.DOWNLOADING);
                holder.titleCheckBox.setTag(dataSource.DOWNLOADING);
                refreshPauseAllButton();
                holder.titleCheckBox.setChecked(this.downloadingAllChecked);
                holder.infoLayout.setVisibility(View.GONE);
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.titleText.setText(activity.getString(R.string.manageapp_downloading_title1)+"("+dataSource.getUnfinishedCount()+")");
            } else if (dataSource.DOWNLOADED.equals(item)) {
                // The finished header shows no download, so any key the recycled holder held is
                // dropped and bean updates stop repainting it.
                removeTitleHolder(holder);
                holder.deleteButton.setTag(dataSource.DOWNLOADED);
                holder.titleCheckBox.setTag(dataSource.DOWNLOADED);
                holder.deleteButton.setText(activity.getResources().getString(R.string.Delete_All));
                holder.infoLayout.setVisibility(View.GONE);
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.titleCheckBox.setChecked(this.downloadedAllChecked);
                holder.titleText.setText(activity.getString(R.string.manageapp_downloading_title2)+"("+dataSource.getFinishedCount()+")");
            }

        }
        return convertView;
    }

    /**
     * Returns a holder only if it is still alive and still bound to the key according to the
     * reverse map. For example, holder H bound to "a" and then rebound to "b" makes a lookup of
     * "a" fail, and that forward entry is removed.
     */
    private ViewHolder findTitleHolder(String key) {
        WeakReference<ViewHolder> ref = titleHolders.get(key);
        ViewHolder holder = ref == null ? null : ref.get();

        if (holder != null && !TextUtils.isEmpty(key)
                && key.equals(titleHolderKeys.get(holder))) {
            return holder;
        }
        // A stale, collected or mismatched entry is removed right here, so the forward map is
        // pruned lazily by lookups.
        titleHolders.remove(key);
        return null;
    }

    /**
     * True as soon as at least one unfinished bean is in STATE_DOWNING. A null or empty array
     * gives false.
     */
    private boolean hasDownloadingItem() {
        boolean hasDownloadingItem = false;
        if (dataSource != null && dataSource.getUnfinishedBeans() != null && dataSource.getUnfinishedBeans().length != 0) {
            MulitDownloadBean[] downloadingBeans = dataSource.getUnfinishedBeans();
            for(int i = 0; i < downloadingBeans.length; i++){
                if(DownloadState.STATE_DOWNING.equals(downloadingBeans[i].getState())){
                    hasDownloadingItem = true;
                }
            }
        }
        return hasDownloadingItem;
    }

    /**
     * Labels the unfinished header's button Pause All while any item is downloading and Start all
     * otherwise. It does nothing if that header is not currently bound.
     */
    private void refreshPauseAllButton() {
        if (findTitleHolder(dataSource.DOWNLOADING) != null
                && findTitleHolder(dataSource.DOWNLOADING).deleteButton != null) {
            if (hasDownloadingItem()) {
                findTitleHolder(dataSource.DOWNLOADING).deleteButton
                        .setText(activity.getString(R.string.Pause_All));
            } else {
                findTitleHolder(dataSource.DOWNLOADING).deleteButton
                        .setText(activity.getString(R.string.Start_all));
            }
        }
    }

    /**
     * Unbinds a holder from its current key. The forward entry is removed only if it still points
     * to this holder, so a key already taken over by another holder stays mapped.
     */
    private void removeTitleHolder(ViewHolder holder) {
        String key = titleHolderKeys.get(holder);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        WeakReference<ViewHolder> ref = titleHolders.get(key);
        if (ref != null && ref.get() == holder) {
            titleHolders.remove(key);
        }
        titleHolderKeys.remove(holder);
    }

    /**
     * Any old forward entry for the holder's previous key is left in place. findTitleHolder
     * rejects it, because the reverse map now names the new key.
     */
    private void putTitleHolder(String key, ViewHolder holder) {
        titleHolders.remove(key);
        titleHolderKeys.remove(holder);
        titleHolders.put(key, new WeakReference<>(holder));
        titleHolderKeys.put(holder, key);
    }

    /**
     * Entry point for download updates. Without deferral, only the model is updated and no refresh
     * is requested.
     */
    @Override
    public void onListChanged(List<MulitDownloadBean> beans) {
        for (MulitDownloadBean bean : beans) {
            if (bean.getState() == DownloadState.STATE_FAILED) {
            }
        }
        // When deferring, message 0 merges with UI updates. Message 1 is chosen when the model is
        // empty at posting time and also calls activity.updateEmptyState after merging.
        if (!deferRefresh) {
            updateBeans(beans, false);
        } else {
            // Update in UI thread
            if (dataSource.getItemCount() > 0) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = beans;
                handler.sendMessage(message);
            } else {
                // Empty list, update and show empty view
                Message message = Message.obtain();
                message.what = 1;
                message.obj = beans;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Entering edit mode pauses every download, and leaving it resumes them. Rows redraw first
     * to show or hide the checkboxes.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
        if (editMode) {
            DownloadManager2.pauseAll();
        } else {
            DownloadManager2.resumeAll();
        }
    }

    @Override
    public boolean onBeanChanged(MulitDownloadBean bean) {
        return false;
    }

    /**
     * Dispatches by view id. Only the more button and the popup buttons go through
     * MoreMenuClickListener instead.
     */
    @Override
    public void onClick(View v) {
        if (activity == null || v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.downmanager_mtitle_delbtn) {
            onDeleteAllClick(v);

        } else if (id == R.id.downmanager_minfo_action) {
            onActionClick(v);

        } else if (id == R.id.downmanager_minfo) {
            openItem(v);
        } else if (id == R.id.downmanager_mtitle_check_all) {
            toggleSelectAll(v);

        } else if (id == R.id.download_ll_checkbox) {
            toggleItemChecked(v);

        }
    }

    /**
     * Opens the item from the info area. Active downloads open their download URL and finished
     * ones open the local file. Paused, failed and other states do nothing.
     */
    private void openItem(View v) {
        final MulitDownloadBean bean = (MulitDownloadBean) v.getTag();
        if (bean == null) {
            return;
        }
        switch (bean.getState()) {
            case STATE_WAITING:
            case STATE_PREPARE:
            case STATE_DOWNING:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(bean.getDownloadUrl()), "video/*");
                IntentUtil.startActivity(activity, intent);
                break;
            // Besides opening the file, records a MobclickAgent event whose name attribute is the
            // bean's filename.
            case STATE_FINISH:
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.setDataAndType(Uri.parse("file://" + bean.getPath()
                        + bean.getFilename()), "video/*");
                IntentUtil.startActivity(activity, fileIntent);
                Map<String,String> attributes = new HashMap<String,String>();
                attributes.put("name",bean.getFilename());
                MobclickAgent.onEvent(activity, "WATCH_VIDEO_FORM_DOWNLOADMANAGER",attributes);
                break;
        }

    }

    /**
     * Flips the header check box and applies the new value to every bean in that section. A full
     * refresh then lets getView repaint each row's checkbox from its bean flag.
     */
    private void toggleSelectAll(View v) {
        CheckableLinearLayout checkBox = (CheckableLinearLayout) v;
        boolean isChecked = !checkBox.isChecked();

        checkBox.setChecked(isChecked);
        Object tag = v.getTag();
        // A view with no tag is only flipped visually, and no section flag or bean changes.
        if (tag == null) {
            return;
        }

        if (tag.equals(dataSource.DOWNLOADING)) {
            downloadingAllChecked = isChecked;
            MulitDownloadBean[] beans = dataSource.getUnfinishedBeans();
            for(MulitDownloadBean bean : beans){
                bean.setCacheStr2Enabled(isChecked);
            }

        } else {
            downloadedAllChecked = isChecked;
            MulitDownloadBean[] beans = dataSource.getFinishedBeans();
            for(MulitDownloadBean bean : beans){
                bean.setCacheStr2Enabled(isChecked);
            }
        }

        if(selectionListener != null){
            selectionListener.onSelectionChanged();
        }
        notifyDataSetChanged();

    }

    /**
     * The header button acts per section. For the unfinished section it starts or stops everything
     * at once. For the finished section it asks for confirmation before resetting all finished
     * beans.
     */
    private void onDeleteAllClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        boolean pauseAll = tag.equals(dataSource.DOWNLOADING);
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        if (pauseAll) {
            if (v instanceof TextView) {


                MulitDownloadBean[] downloadingBeans = dataSource.getUnfinishedBeans();
                // Matches the label set by refreshPauseAllButton: with nothing downloading the
                // label is Start all and startBeans is called, otherwise removeBeans is called on
                // all unfinished beans.
                if (!hasDownloadingItem()) {
                    DownloadManager2.startBeans(activity.getApplicationContext(), downloadingBeans);
                } else {
                    DownloadManager2.removeBeans(activity.getApplicationContext(), downloadingBeans);
                }
            } else {
                DebugLog.log("pause all控件不是textview...");
            }
        } else {
            showConfirmDialog(
                    activity.getString(R.string.sure_delete_all_file),
                    activity.getString(R.string.manageapp_appdownload_deletefile),
                    dismissListener, new ConfirmDialog.OnConfirmListener() {

                        @Override
                        public void onConfirm(DialogInterface dialog,
                                                         boolean isChecked) {
                            dialog.dismiss();

                            // Holds the model's monitor while reading the finished beans and
                            // passing them on. The dialog checkbox value goes to resetBeans.
                            synchronized (dataSource) {
                                MulitDownloadBean[] finishedBeans = dataSource.getFinishedBeans();
                                DownloadManager2.resetBeans(activity.getApplicationContext(), finishedBeans, isChecked);
                            }
                        }
                    });
        }
    }

    /**
     * The action icon chosen in bindDownloadItem matches each case here: pause for active states
     * calls removeBean, download for paused or failed calls startBean with false, and play for
     * finished opens the local file as video.
     */
    private void onActionClick(View v) {
        final MulitDownloadBean bean = (MulitDownloadBean) v.getTag();
        if (bean == null) {
            return;
        }
        switch (bean.getState()) {
            case STATE_WAITING:
            case STATE_PREPARE:
            case STATE_DOWNING:
                DownloadManager2.removeBean(activity
                        .getApplicationContext(), bean.getUniqueKey());
                break;
            case STATE_PAUSE:
            case STATE_FAILED:
                DownloadManager2.startBean(activity.getApplicationContext(), bean, false);
                break;
            case STATE_FINISH:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + bean.getPath()
                        + bean.getFilename()), "video/*");
                IntentUtil.startActivity(activity, intent);
                break;
        }

    }

    /**
     * Lazily created, so the constructor and every row share one instance, and with it the one
     * stored position.
     */
    private MoreMenuClickListener getMoreMenuListener() {
        if (moreMenuListener == null) {
            moreMenuListener = new MoreMenuClickListener();
        }
        return moreMenuListener;
    }

    /**
     * The text sent is the video_share string resource formatted with the given text. The only
     * caller passes the bean name, a space and the download URL.
     */
    private void shareVideo(String url) {
        // 转发url
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.video_share), url));
        intent.setType("text/plain");
        activity.startActivity(intent);
    }


    /**
     * Notified after any change to the selection flags, so the owner can recount selected items.
     */
    public static interface SelectionListener {
        public void onSelectionChanged();
    }

    /**
     * Gets the adapter with each message. It calls updateBeans and bindDownloadItem only on the
     * looper it was built with, here the main one.
     */
    static final class DownloadMessageHandler extends
            WeakHandler<DownloadListAdapter> {

        private DownloadMessageHandler(Looper looper, DownloadListAdapter adapter) {
            super(looper, adapter);
        }

        @Override
        public void handleMessage(Message msg,
                                                DownloadListAdapter adapter) {
            List<MulitDownloadBean> beans = (List<MulitDownloadBean>) msg.obj;
            switch (msg.what) {
                case 0:
                    if (beans != null) {
                        adapter.updateBeans(beans, true);
                    }
                    break;
                case 1:
                    if (beans != null) {
                        adapter.updateBeans(beans, true);
                    }
                    adapter.activity.updateEmptyState();
                    break;
                // Rebinds each non-null bean's row directly, with no model merge. It expects a
                // non-null list in msg.obj.
                case 2:
                    for (int i = 0; i < beans.size(); i++) {
                        if (beans.get(i) != null) {
                            adapter.bindDownloadItem(beans.get(i));
                        }
                    }
                    break;
            }

        }

    }

    /**
     * Builds a ConfirmDialog with the given title and both listeners, then shows it at once.
     */
    private void showConfirmDialog(String title, String message,
                                   DialogInterface.OnClickListener cancelListener, ConfirmDialog.OnConfirmListener confirmListener) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(
                activity);
        builder.setTitle(title);
        builder.setCancelListener(cancelListener);
        builder.setConfirmListener(confirmListener);
        builder.create().show();
    }

    /**
     * Caches a row's child views, so a recycled row skips findViewById. The holder is also the
     * value tracked by the two title-holder maps.
     */
    static class ViewHolder {
        public ImageView icon;
        public View iconBackground;
        public TextView nameText, leftText, rightText, singleText, remainTimeText;
        public TextView titleText, deleteButton;
        public View titleLayout, contentLayout, contentAppLayout, titleCheckAll;
        public CheckableLinearLayout titleCheckBox, selectBox;
        public View infoLayout;
        public LinearLayout checkboxLayout;
        public ProgressBar progressBar;
        public ImageView moreButton;
        public ImageButton actionButton;

        private ViewHolder() {
        }
    }

    /**
     * Expects v to carry the bean as its tag. Unfinished items ask for one confirmation. Finished
     * items also offer the checkbox choice that is passed to resetDownload.
     */
    private void deleteItem(View v) {
        // The popup is dismissed first, because this also runs from the performClick path when the
        // popup was never shown.
        menuPopup.dismiss();
        final MulitDownloadBean bean = (MulitDownloadBean) v.getTag();
        if (bean.getState() != DownloadState.STATE_FINISH) {
            showConfirmDialog(activity.getString(R.string.manageapp_appdownload_delete_detail), null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }, new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog,
                                                         boolean isChecked) {
                            dialog.dismiss();

                            // An unfinished item is always reset with true, whatever state the
                            // dialog checkbox is in.
                            DownloadManager2.resetDownload(activity.getApplicationContext(), bean.getFileType(), bean.getFileUid(), true);
                            if (activity != null
                                    && activity instanceof DownloadManagerActivity) {
                                // Lowers the activity's selected count by one, but never below
                                // zero.
                                int count = activity.getSelectedCount();
                                if (count > 0) {
                                    count = count - 1;
                                    activity.setSelectedCount(count);
                                }

                            }
                        }
                    });
        } else {
            showConfirmDialog(activity.getString(R.string.manageapp_appdownload_deleterecord_detail),
                    activity.getString(R.string.manageapp_appdownload_deletefile),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }, new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog,
                                                         boolean isChecked) {
                            dialog
                                    .dismiss();
                            DownloadManager2.resetDownload(activity.getApplicationContext(), bean.getFileType(), bean.getFileUid(), isChecked);
                        }
                    });
        }
    }

    /**
     * Handles the more button and all three popup buttons. The more button copies its row's bean
     * and position onto the popup buttons, which the popup buttons then read back.
     */
    class MoreMenuClickListener implements View.OnClickListener {
        private Object position;

        private MoreMenuClickListener() {
        }

        @Override
        public void onClick(View v) {
            menuPopup.dismiss();
            // The position tag is forwarded to the delete and share buttons. Only the redownload
            // button does not get it.
            position = v.getTag(tagPositionKey);
            final MulitDownloadBean bean = (MulitDownloadBean) v.getTag();
            int id = v.getId();
            if (id == R.id.downmanager_more) {
                if (bean == null) {
                    return;
                }
                menuView.findViewById(R.id.download_btn_delete).setTag(bean);
                menuView.findViewById(R.id.download_btn_delete).setTag(tagPositionKey, position);
                menuView.findViewById(R.id.download_btn_share).setTag(bean);
                menuView.findViewById(R.id.download_btn_share).setTag(tagPositionKey, position);
                menuView.findViewById(R.id.download_btn_redownload).setTag(bean);
                // Finished rows get the popup anchored under the button. Other rows go straight to
                // the delete flow, because performClick on the tagged delete button runs this same
                // listener with that button's id.
                if (bean.getState() == DownloadState.STATE_FINISH) {
                    menuPopup.showAsDropDown(v);
                } else {
                    menuView.findViewById(R.id.download_btn_delete).performClick();
                }

            } else if (id == R.id.download_btn_delete) {
                if (bean == null) {
                    return;
                }
                // The popup delete button now carries the bean tag that deleteItem reads.
                deleteItem(v);

            } else if (id == R.id.download_btn_share) {
                if (bean == null) {
                    return;
                }
                // Sends the bean name and download URL to any app that accepts plain text.
                shareVideo(bean.getName() + " " + bean.getDownloadUrl());

            } else if (id == R.id.download_btn_redownload) {
                if (bean == null) {
                    return;
                }
                // 直接再次下载
                DownloadManager2.startBean(activity, bean, true);

            }
        }


    }

    /**
     * Flips one bean's selection flag and its checkbox, then recomputes both header check states
     * from the flags.
     */
    private void toggleItemChecked(View v) {
        final MulitDownloadBean bean = (MulitDownloadBean) v.getTag();
        final CheckableLinearLayout checkableView = (CheckableLinearLayout) v.getTag(R.id.tag_view);
        if(bean.isCacheStr2Enabled()){
            checkableView.setChecked(false);
            bean.setCacheStr2Enabled(false);
        }else{
            checkableView.setChecked(true);
            bean.setCacheStr2Enabled(true);
        }

        if(selectionListener != null){
            selectionListener.onSelectionChanged();
        }

        // Counts selected beans per section and compares the count with the model's section count.
        // For example, 2 of 3 checked gives false. An empty section gives true, because 0 equals
        // 0.
        MulitDownloadBean[] downloadingBeans = dataSource.getUnfinishedBeans();
        int count = 0;
        for(MulitDownloadBean b : downloadingBeans){
            if(b.isCacheStr2Enabled()){
                count++;
            }
        }

        if(count == dataSource.getUnfinishedCount()){
            downloadingAllChecked = true;
        }else{
            downloadingAllChecked = false;
        }

        MulitDownloadBean[] finishedBeans = dataSource.getFinishedBeans();
        count = 0;
        for(MulitDownloadBean b : finishedBeans){
            if(b.isCacheStr2Enabled()){
                count++;
            }
        }
        if(count == dataSource.getFinishedCount()){
            downloadedAllChecked = true;
        }else{
            downloadedAllChecked = false;
        }
        // A full refresh redraws both headers with the recomputed check states.
        notifyDataSetChanged();
    }

}
