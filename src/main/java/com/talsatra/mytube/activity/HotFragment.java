/*
 * Shows a paged, endlessly scrolling list of videos and lets the user download a video at a chosen
 * resolution. A DefaultVideoPresenter owns the video list and fetches pages, and a VideoDataSource
 * is built over that same list; both report back through the callback methods here. Each callback
 * only posts a message code to HotHandler, which then runs the matching UI step: refresh the list,
 * set the footer state, show or close the loading dialog, or show the resolution dialog. Picking a
 * resolution builds a MulitDownloadBean and hands it to DownloadManager2.
 */
package com.talsatra.mytube.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.quavavo.vg.model.GLVideoModel;
import com.happy.vision.R;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;
import com.talsatra.interfaces.AbsPlayVideoListFragment;
import com.talsatra.view.DisableRecyclerView;
import com.talsatra.view.LoadingFooter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppPaths;
import unnamed.DefaultVideoPresenter;
import unnamed.DialogUtils;
import unnamed.DividerDecoration;
import unnamed.DownloadManager2;
import unnamed.EndlessScrollListener;
import unnamed.FooterHelper;
import unnamed.FooterStates;
import unnamed.Presenter;
import unnamed.SpaceItemDecoration;
import unnamed.VideoAdapter;
import unnamed.VideoContract;
import unnamed.VideoDataSource;
import unnamed.VideoListCallback;
import unnamed.WeakHandler;
import unnamed.WrapperAdapter;

public class HotFragment extends AbsPlayVideoListFragment implements VideoListCallback, VideoContract.View {
    private VideoAdapter listAdapter;

    private WrapperAdapter wrapperAdapter;

    private ProgressDialog loadingDialog;
    /**
     * Created with the fragment. Its getVideos() list is shared by VideoAdapter and videoLoader,
     * so a loaded page appears on the next refresh without copying.
     */
    private VideoContract.Presenter presenter = new DefaultVideoPresenter();
    private boolean autoLoad = true;
    /**
     * Every callback posts here and never touches views directly.
     */
    private HotHandler handler = new HotHandler(this);
    /**
     * Index into the list passed to showResolutionDialog; it is reset to 0 for each dialog to
     * match the preselected first row.
     */
    private int selectedIndex;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = super.inflateContent(inflater, container);
        recyclerView = (DisableRecyclerView) rootView.findViewById(R.id.content_rv);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0));
        recyclerView.addItemDecoration(new SpaceItemDecoration(50));
        // videoLoader is created in initPresenters, so that method must have run before this line.
        listAdapter = new VideoAdapter(videoLoader, this, presenter.getVideos(), (ViewGroup) rootView);
        // The RecyclerView gets the wrapper, while refreshList notifies listAdapter directly.
        wrapperAdapter = new WrapperAdapter(listAdapter);
        // Asks the presenter for the next page when the scroll listener decides the end of the
        // list is near.
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                presenter.loadNextPage();
            }
        });
        recyclerView.setAdapter(wrapperAdapter);

        FooterHelper.addFooter(recyclerView, new LoadingFooter(getActivity()));
        // The footer starts in Loading before any page arrives; a network error or the end of the
        // list replaces that state later.
        FooterStates.setState(recyclerView, LoadingFooter.State.Loading);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void loadIfEmpty() {
        // Fetches the first page only while nothing is loaded, so repeated calls do not load extra
        // pages.
        if (presenter.getVideos().isEmpty()) {
            presenter.loadNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot;
    }

    @Override
    public void onEmptyHook() {
    }

    @Override
    protected Presenter[] getPresenters() {
        return new Presenter[]{presenter, videoLoader};
    }

    @Override
    protected void initPresenters() {
        // The presenter is attached first. videoLoader is then built over the presenter's video
        // list, with this fragment as its callback.
        presenter.attachView(this);
        videoLoader = new VideoDataSource(presenter.getVideos());
        videoLoader.setCallback(this);
    }

    @Override
    public void onDataRefresh() {
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_REFRESH_LIST);
    }

    private void refreshList() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNetworkError() {
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_ON_NETWORK_ERROR);
    }

    @Override
    public void onLoadFailed() {
        // A failed load is handled the same way as a network error, so the footer offers a reload.
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_ON_NETWORK_ERROR);
    }

    private void showNetworkError() {
        // setState returns the footer view for the new state, or null. The reload button asks for
        // the next page again and puts the footer back in Loading.
        View view = FooterStates.setState(recyclerView, LoadingFooter.State.NetWorkError);
        if (view != null) {
            Button reloadBtn = (Button) view.findViewById(R.id.reload_btn);
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.loadNextPage();
                    FooterStates.setState(recyclerView, LoadingFooter.State.Loading);
                }
            });
        }
    }

    @Override
    public void onReachEnd() {
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_LIST_END);
    }

    @Override
    public void onPageShown() {
        // Both page hooks cast the host to MainActivity: the toolbar is hidden while this page is
        // visible and shown again when it leaves.
        MainActivity activity = (MainActivity) getActivity();
        activity.hideToolbar();
    }

    @Override
    public void onPageHidden() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showToolbar();
    }

    private void showTheEnd() {
        FooterStates.setState(recyclerView, LoadingFooter.State.TheEnd);
    }

    /**
     * Message codes for HotHandler; each value must be distinct because the handler switches on
     * them.
     */
    class HandlerMessage {
        public static final int MESSAGE_REFRESH_LIST = 0x100001;
        public static final int MESSAGE_ON_NETWORK_ERROR = 0x100002;
        public static final int MESSAGE_LIST_END = 0x100003;
        public static final int MESSAGE_SHOW_LOADING = 0x10006;
        public static final int MESSAGE_VIDEO_LIST = 0x10007;
        public static final int MESSAGE_DISMISS_LOADING = 0x10008;
    }

    @Override
    public void onShowLoading() {
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_SHOW_LOADING);
    }

    @Override
    public void onDismissLoading() {
        handler.sendEmptyMessage(HandlerMessage.MESSAGE_DISMISS_LOADING);
    }

    private void dismissLoading() {
        dismissLoadingDialog();
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            // Built on the first call only: indeterminate, cancellable with back but not by
            // touching outside. Later calls show the same dialog again.
            loadingDialog = ProgressDialog.show(getActivity(), "Loading...", "Please wait...", true, true);
            loadingDialog.setCanceledOnTouchOutside(false);

            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } else {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // A null dialog (never shown) is skipped, and any exception from dismiss is swallowed so
        // closing never fails the caller.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onVideosLoaded(List<GLVideoModel> videos) {
        // The list travels as msg.obj and is cast back in HotHandler.
        Message msg = new Message();
        msg.what = HandlerMessage.MESSAGE_VIDEO_LIST;
        msg.obj = videos;
        handler.sendMessage(msg);
    }

    public void handleVideoList(List<GLVideoModel> videos) {
        // Shows the choice dialog before closing the loading dialog.
        showResolutionDialog(videos);
        dismissLoadingDialog();
    }

    public void showResolutionDialog(final List<GLVideoModel> videos) {
        // A null list shows nothing. Each row's text is the resolution of the video at the same
        // index, so the picked position indexes videos directly.
        if (videos != null) {
            selectedIndex = 0;

            List<String> resolutions = new ArrayList<>();
            for (int i = 0; i < videos.size(); ++i) {
                resolutions.add(videos.get(i).resolution);
            }
            String[] items = new String[resolutions.size()];
            resolutions.toArray(items);

            String title = getActivity().getString(R.string.select_a_video_type);
            DialogUtils.Builder builder = new DialogUtils.Builder(getActivity());
            builder.setTitle(title)
                    .setSingleChoiceItems(items, 0, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedIndex = position;
                        }
                    })
                    .setPositiveButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the last row tapped, or row 0 if no row was tapped.
                            GLVideoModel videoModel = videos.get(selectedIndex);
                            String fileUid = "";
                            try {
                                // Name plus "." plus extension: name "clip" with extension "mp4"
                                // gives "clip.mp4". The same string is used as both the filename
                                // and the fileUid.
                                fileUid = videoModel.name + "." + videoModel.extension;
                            } catch (Exception e) {
                            }

                            MulitDownloadBean downloadBean = new MulitDownloadBean();
                            downloadBean.setDownloadUrl(videoModel.realUrl);

                            downloadBean.setFilename(videoModel.name + "." + videoModel.extension);
                            downloadBean.setFileType(115);
                            downloadBean.setState(DownloadState.STATE_INIT);
                            downloadBean.setName(videoModel.name);
                            // str1 carries picUrl and str2 carries rawUrl, alongside realUrl as
                            // the download URL.
                            downloadBean.setStr1(videoModel.picUrl);
                            downloadBean.setStr2(videoModel.rawUrl);
                            downloadBean.setFileUid(fileUid);
                            downloadBean.setPath(AppPaths.VIDEO_DIR);

                            startDownload(downloadBean);
                        }
                    })
                    .setNegativeButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    public void startDownload(final MulitDownloadBean downloadBean) {
        // Returns without effect when there is no bean or no activity; otherwise it logs a
        // DOWNLOAD_VIDEO event with the video name and starts the download on the UI thread.
        if (downloadBean == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("name", downloadBean.getName());
                MobclickAgent.onEvent(getActivity().getApplicationContext(), "DOWNLOAD_VIDEO", map);
                DownloadManager2.startBean(getActivity(), downloadBean, false);
            }
        });
    }

    /**
     * Static, so it holds no implicit reference to the fragment; the owner arrives as a parameter.
     * Each message code maps to one owner method, and unknown codes are ignored.
     */
    public static class HotHandler extends WeakHandler<HotFragment> {

        public HotHandler(HotFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg, HotFragment owner) {
            switch (msg.what) {
                case HandlerMessage.MESSAGE_REFRESH_LIST:
                    owner.refreshList();
                    break;
                case HandlerMessage.MESSAGE_ON_NETWORK_ERROR:
                    owner.showNetworkError();
                    break;
                case HandlerMessage.MESSAGE_LIST_END:
                    owner.showTheEnd();
                    break;
                case HandlerMessage.MESSAGE_SHOW_LOADING:
                    owner.showLoadingDialog();
                    break;
                case HandlerMessage.MESSAGE_VIDEO_LIST:
                    @SuppressWarnings("unchecked")
                    List<GLVideoModel> list = (List<GLVideoModel>) msg.obj;
                    owner.handleVideoList(list);
                    break;
                case HandlerMessage.MESSAGE_DISMISS_LOADING:
                    owner.dismissLoading();
                    break;
            }
        }
    }
}
