package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.happy.vision.R;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the app's update server for a version newer than this one (AppInfo.getVersionName) and offers
 * it in a dialog.
 * <p>
 * Request: GET http://update-server.example/upgrade?version=&lt;versionName&gt;<br>
 * Answer: {"version":"x.y","url":"&lt;where to get it&gt;"} when the server has a newer version than
 * the one sent, else {}. An answer is offered only when its version is newer than this one.
 */
public class UpdateChecker {

    private static final String UPDATE_URL = "http://update-server.example/upgrade?version=";

    private final Activity activity;
    /** Say so when this version is the newest (a check the user asked for). */
    private final boolean showUpToDate;
    /** Say so when the check failed. */
    private final boolean showFailure;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpdateChecker(Activity activity, boolean showUpToDate, boolean showFailure) {
        this.activity = activity;
        this.showUpToDate = showUpToDate;
        this.showFailure = showFailure;
    }

    public void check() {
        final String current = AppInfo.getVersionName(activity);
        Request request;
        try {
            request = new Request.Builder().url(UPDATE_URL + URLEncoder.encode(current, "UTF-8")).build();
        } catch (Exception e) {
            onFailed();
            return;
        }
        AppUtils.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        onFailed();
                        return;
                    }
                    JSONObject answer = new JSONObject(response.body().string());
                    final String version = answer.optString("version");
                    final String url = answer.optString("url");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(url) && isNewer(version, current)) {
                                offer(version, url);
                            } else if (showUpToDate && !activity.isFinishing()) {
                                ToastUtils.showToast(activity, R.string.misc_update_latest);
                            }
                        }
                    });
                } catch (Exception e) {
                    onFailed();
                } finally {
                    response.close();
                }
            }
        });
    }

    private void onFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showFailure && !activity.isFinishing()) {
                    ToastUtils.showToast(activity, R.string.misc_update_failed);
                }
            }
        });
    }

    private void offer(String version, final String url) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.misc_update_title)
                .setMessage(activity.getString(R.string.misc_update_message, version))
                .setPositiveButton(R.string.misc_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(R.string.misc_update_later, null)
                .show();
    }

    /**
     * Whether the dotted version remote is newer than local, part by part as numbers ("1.10" is
     * newer than "1.9"; a missing part counts as 0, so "2.0" is not newer than "2").
     */
    static boolean isNewer(String remote, String local) {
        if (TextUtils.isEmpty(remote)) {
            return false;
        }
        String[] r = remote.split("\\.");
        String[] l = local == null ? new String[0] : local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int rv = i < r.length ? number(r[i]) : 0;
            int lv = i < l.length ? number(l[i]) : 0;
            if (rv != lv) {
                return rv > lv;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
