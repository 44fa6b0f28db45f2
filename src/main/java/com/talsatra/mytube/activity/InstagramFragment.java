package com.talsatra.mytube.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.happy.vision.R;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.AppPaths;
import unnamed.AppUtils;
import unnamed.DownloadManager2;
import unnamed.WeakHandler;

public class InstagramFragment extends Fragment {
    private static final int MSG_HIDE_PROGRESS = 1048577;
    private static final int MSG_SHOW_PARSE_RESULT = 1048578;

    Button downloadButton;
    EditText urlInput;
    ProgressDialog progressDialog;
    Button saveImageButton;
    Button saveVideoButton;
    private String pageSource = "";
    private String videoUrl = "";
    private String mediaTitle = "";
    private String imageUrl = "";
    private String caption = "";
    private String thumbnailLink = "";
    private String videoLink = "";
    private LinearLayout actionLayout;
    private ProgressBar progressBar;
    private ImageView thumbnailView;
    private ImageView playerIcon;
    private SharedPreferences preferences;
    private long lastClickTime = 0L;
    private FragmentHandler handler;
    private ClipboardManager clipboardManager;

    private String currentUrl = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        handler = new FragmentHandler(this);
        final View view = inflater.inflate(R.layout.fragment_instagram, container, false);
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        urlInput = (EditText) view.findViewById(R.id.webobo);
        downloadButton = (Button) view.findViewById(R.id.btndl);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressBar = (ProgressBar) view.findViewById(R.id.mprogress);
        preferences = getContext().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        thumbnailView = (ImageView) view.findViewById(R.id.imageView2);
        playerIcon = (ImageView) view.findViewById(R.id.iconplayer);
        saveImageButton = (Button) view.findViewById(R.id.saveImageBtn);
        saveVideoButton = (Button) view.findViewById(R.id.saveVideoBtn);
        actionLayout = (LinearLayout) view.findViewById(R.id.action_ll);

        saveVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!v.getText().toString().isEmpty()) {
                    currentUrl = urlInput.getText().toString().replaceAll(" ", "");
                    fetchUrl(currentUrl);
                }
                return false;
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    if (primaryClip != null) {
                        ClipData.Item item = primaryClip.getItemAt(0);
                        String matchedUrl = AppUtils.matchGroup(item.coerceToText(getActivity()).toString(), "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)");
                        urlInput.setText(matchedUrl);
                    } else {
                        Toast.makeText(getActivity(), "Empty clipboard!",
                                Toast.LENGTH_LONG).show();
                    }
                    // Ignore repeated taps within one second
                    if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {

                        currentUrl = urlInput.getText().toString().replaceAll(" ", "");
                        fetchUrl(currentUrl);
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                }

            }
        });
        return view;
    }
    private String imageFileBase = "";
    private String imageExtension = "";
    private String videoFileBase = "";
    private String sourceLink = "";
    private String fileNameSeed = "";
    private String displayTitle = "";
    private String localPath = "";
    private String lastInput = "";
    private boolean busy = false;

    @Override
    public void onResume() {
        super.onResume();
        if (clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            String pageUrl = item.coerceToText(getActivity()).toString();
            if (pageUrl.startsWith("https://www.instagram.com")) {
                urlInput.setText(pageUrl);

                if (!TextUtils.isEmpty(currentUrl) && !TextUtils.equals(currentUrl, pageUrl)
                        || TextUtils.isEmpty(currentUrl)) {
                    currentUrl = pageUrl;
                    fetchUrl(pageUrl);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                    playerIcon.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(getContext(), "DownloadFromInstagram");
                }
                thumbnailView.setImageResource(android.R.color.transparent);
            }
        }
        MobclickAgent.onPageStart("InstagramFragment");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("InstagramFragment");
    }

    private void fetchUrl(final String url) {
        String check = AppUtils.matchGroup(url, "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)");
        if (check.isEmpty()) {
            Toast.makeText(getActivity(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            String matchedUrl = AppUtils.matchGroup(url, "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)");
            Request httpRequest = new Request.Builder().url(matchedUrl).build();
            AppUtils.httpClient.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pageSource = "";
                    pageSource = response.body().string();
                    handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                    videoUrl = "";
                    imageUrl = "";
                    caption = "";
                    mediaTitle = "";
                    videoUrl = AppUtils.matchGroup(pageSource, "property=\"og:video\" content=\"([^\"]+)\"");
                    imageUrl = AppUtils.matchGroup(pageSource, "property=\"og:image\" content=\"([^\"]+)\"");
                    mediaTitle = AppUtils.matchGroup(pageSource, "property=\"og:title\" content=\"([^\"]+)\"");
                    AppUtils.regexFindAll(caption, "\\\\u");
                    caption = AppUtils.matchGroup(pageSource, "\"caption\": \"([^\"]+)\",");
                    caption = caption.replaceAll("\\\\\\w{5}", "");
                    caption = caption.replaceAll("#", "");
                    if (caption.length() > 70) {
                        caption = caption.substring(0, 70);
                    }
                    handler.sendEmptyMessage(MSG_SHOW_PARSE_RESULT);
                }
            });
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }

    private void hideProgress() {
        progressDialog.hide();
    }

    private void showParsedResult() {
        if (!videoUrl.isEmpty()) {
            videoFileBase = AppUtils.matchGroup(videoUrl, "([^/]+$)");
            if (videoFileBase.contains("?")) {
                videoFileBase = AppUtils.matchGroup(videoFileBase, "(^[^?]+)");
            }
            videoFileBase = AppUtils.matchGroup(videoFileBase, "(((?!(.mp4)).)*)");
        }
        if (!imageUrl.isEmpty()) {
            imageFileBase = AppUtils.matchGroup(imageUrl, "([^/]+)$");
            if (imageFileBase.contains("?")) {
                imageFileBase = AppUtils.matchGroup(imageFileBase, "(^[^?]+)");
            }
            imageExtension = AppUtils.matchGroup(imageFileBase, "(\\.(png|jpg|gif)$)");
            if (imageExtension.isEmpty()) {
                if (!AppUtils.matchGroup(imageFileBase, "(\\.[A-Za-z]{3})").isEmpty()) {
                    imageExtension = AppUtils.matchGroup(imageFileBase, "(\\.[A-Za-z]{3})");
                } else {
                    imageExtension = ".jpg";
                }
            }
            imageFileBase = AppUtils.matchGroup(imageFileBase, "(((?!(.png|.jpg|.gif)).)*)");
            if (imageUrl.startsWith("http") && TextUtils.isEmpty(videoUrl)) {
                startImageDownload();
            } else if (imageUrl.startsWith("http") && !TextUtils.isEmpty(videoUrl)) {
                startVideoDownload();
                String formatted = String.format(getString(R.string.start_download), mediaTitle);
                Toast.makeText(getActivity(), formatted, Toast.LENGTH_SHORT).show();
            }
            Picasso.with(getActivity()).load(imageUrl).into(thumbnailView);
            if (TextUtils.isEmpty(videoUrl)) {
                playerIcon.setVisibility(View.GONE);
            }
        } else {
            thumbnailView.setImageResource(android.R.color.transparent);
        }
    }

    private static String toFileName(String name) {
        return name.replaceAll("[/\\\\\\u0000]", "_");
    }

    private void startImageDownload() {
        MulitDownloadBean bean = new MulitDownloadBean();
        String fileUid = "";
        try {
            fileUid = toFileName(mediaTitle) + ".jpg";
        } catch (Exception e) {
        }
        bean.setDownloadUrl(imageUrl);
        bean.setFilename(toFileName(mediaTitle) + ".jpg");
        bean.setFileType(112);
        bean.setState(DownloadState.STATE_INIT);
        bean.setName(mediaTitle);
        bean.setStr1(imageUrl);
        bean.setStr2(currentUrl);
        bean.setFileUid(fileUid);
        bean.setPath(AppPaths.imageDir);
        DownloadManager2.startBean(getActivity(), bean, false);
    }

    private void startVideoDownload() {
        MulitDownloadBean bean = new MulitDownloadBean();
        String fileUid = "";
        try {
            fileUid = toFileName(mediaTitle) + ".mp4";
        } catch (Exception e) {
        }
        bean.setDownloadUrl(videoUrl);
        bean.setFilename(toFileName(mediaTitle) + ".mp4");
        bean.setFileType(115);
        bean.setState(DownloadState.STATE_INIT);
        bean.setName(mediaTitle);
        bean.setStr1(imageUrl);
        bean.setStr2(currentUrl);
        bean.setFileUid(fileUid);
        bean.setPath(AppPaths.VIDEO_DIR);
        DownloadManager2.startBean(getActivity(), bean, false);

    }

    public static class FragmentHandler extends WeakHandler<InstagramFragment> {
        public FragmentHandler(InstagramFragment fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message message, InstagramFragment fragment) {
            switch (message.what) {
                case MSG_SHOW_PARSE_RESULT:
                    fragment.showParsedResult();
                    break;
                case MSG_HIDE_PROGRESS:
                    fragment.hideProgress();
                    break;
                default:
                    break;
            }
        }
    }
}
