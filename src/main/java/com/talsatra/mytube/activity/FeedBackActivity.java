/*
 * Collects a feedback message, an optional subject choice and a required contact email, checks
 * them locally and posts them as a UTF-8 form to a feedback endpoint, together with device and
 * install details. The subject dialog in onClick only records an index. The toolbar Send item (id
 * 1) triggers submitFeedback, which runs its checks in a fixed order before starting an AsyncTask.
 * The task's background step returns the data.code field of the JSON reply or null, and the result
 * step closes the screen only when that code is "100". getUuid keeps a per-install identifier in
 * preferences so repeated submissions share it.
 */
package com.talsatra.mytube.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.happy.vision.R;
import android.os.AsyncTask;
import com.umeng.analytics.MobclickAgent;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.DialogUtils;
import unnamed.HttpClientFactory;
import unnamed.NetworkChecker;
import unnamed.PreferenceStore;
import unnamed.ToastUtils;

/**
 * app意见反馈界面<br>
 * 上传反馈内容、类型、邮箱、uuid及设备信息
 */

public class FeedBackActivity extends AppCompatActivity implements View.OnClickListener {

    private View subjectSelect;
    private TextView subjectText;
    private EditText contentEdit;
    private EditText emailEdit;
    private String[] subjects;
    private TextView contentCount;
    private CheckBox promoteCheckBox;
    private ProgressDialog progressDialog;
    private MenuItem sendItem;
    /**
     * -1 means no subject chosen; submitFeedback sends selectedSubject + 1, so no choice becomes
     * "0" and the first array entry "1".
     */
    private int selectedSubject = -1;
    /**
     * Read from Build when the activity is constructed and sent joined as "brand:model" in
     * Phone_device.
     */
    String brand = Build.BRAND;
    String model = Build.MODEL;
 
    @Override
    public void onClick(View v) {
        // Tapping an item only stores its index. The visible subject text changes when the
        // positive button is pressed and the index lies inside subjects, so an unchosen -1 leaves
        // the text as it was; errors from dismissing the dialog are ignored.
        switch (v.getId()) {
            case R.id.feedback_subject_select:
                DialogUtils.Builder builder = new DialogUtils.Builder(this)
                        .setTitle(getString(R.string.feedback))
                        .setSingleChoiceItems(subjects, selectedSubject, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                selectedSubject = position;
                            }
                        }).setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(selectedSubject >= 0 && selectedSubject < subjects.length) {
                                    subjectText.setText(subjects[selectedSubject]);
                                }
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {
                                }       
                            }
                        });
                builder.create().show();
                break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is the value onOptionsItemSelected maps to submitFeedback.
        sendItem = menu.add(1, 1, 1, "Send");
        sendItem.setIcon(R.drawable.tube_send_selector);
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }     
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupActionBar();
        subjects = getResources().getStringArray(R.array.feedback);
        subjectSelect = findViewById(R.id.feedback_subject_select);
        subjectText = (TextView) findViewById(R.id.feedback_subject_text);
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        emailEdit = (EditText) findViewById(R.id.feedback_email);
        contentCount = (TextView) findViewById(R.id.feedback_content_count);
        promoteCheckBox = (CheckBox) findViewById(R.id.feedback_promte);
        subjectSelect.setOnClickListener(this);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the raw length, spaces included, against 500, while
                // submitFeedback checks the trimmed length. So text of 502 characters, two of them
                // trailing spaces, shows 502/500 yet passes the length check.
                String str = s.toString();        
                if(str.length() > 0) {
                    contentCount.setText(str.length() + "/500");
                    contentCount.setTextColor(FeedBackActivity.this.getResources().getColor(R.color.title_color));
                } else {
                    resetContentCount();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
            
        });
    }


    private void resetContentCount() {
        contentCount.setText("0/500");
    }
    
    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.feedback);
        getSupportActionBar().show();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                submitFeedback();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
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
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();      
    }
    
    /**
     * 判断邮箱
     * 
     * @param email
     *            待验证的邮箱
     * @return 通过验证返回true,未通过返回false
     */
    private boolean isValidEmail(String email) {
        boolean valid = true;
        if (email.indexOf("..") != -1) {
            valid = false;
        } else {
            int atIndex = email.indexOf("@");

            if (atIndex == -1) {
                valid = false;
            } else if (atIndex > email.lastIndexOf('.')) {
                valid = false;
            } else if ((atIndex + 1) == email.lastIndexOf('.')) {
                valid = false;
            } else if ((email.endsWith(".") || email.endsWith("@")
                    || email.startsWith(".") || email.startsWith("@"))) {
                valid = false;
            }
        }
        return valid;
    }

    public static HttpPost createPostRequest(String url)
            throws MalformedURLException {
        // Asks the server for a gzip-encoded reply; the URL string goes to HttpPost unchanged.
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept-Encoding", "gzip");
        return httpPost;
    }
    
    private void submitFeedback() {
        // Checks run in this order and stop at the first failure: empty or blank content, trimmed
        // content over 500 characters, empty or blank email, email format, then network
        // connectivity. Blank content or email also moves focus to that field, and both blank
        // cases show the same content_not_null toast.
        final HashMap<String, String> paramsMap = new HashMap<String, String>();
        String feedbackContent = null;
        if (contentEdit.getText() != null) {
            feedbackContent = contentEdit.getText().toString();
        }
        if (TextUtils.isEmpty(feedbackContent) || (!TextUtils.isEmpty(feedbackContent) && feedbackContent.trim().length() == 0)) {
            contentEdit.requestFocus();
            ToastUtils.showToast(FeedBackActivity.this, R.string.content_not_null);
        } else if (!TextUtils.isEmpty(feedbackContent) && feedbackContent.trim().length() > 500) {
            ToastUtils.showToast(FeedBackActivity.this, R.string.content_not_more_500);
        } else {
            String mail = null;
            if (emailEdit.getText() != null) {
                mail = emailEdit.getText().toString();
            }
            if (TextUtils.isEmpty(mail) || (!TextUtils.isEmpty(mail) && mail.trim().length() == 0)) {
                emailEdit.requestFocus();
                ToastUtils.showToast(FeedBackActivity.this, R.string.content_not_null);
            } else if (!isValidEmail(mail)) {
                ToastUtils.showToast(FeedBackActivity.this, R.string.email_format_is_incorrect);
            } else if (!NetworkChecker.isConnected(FeedBackActivity.this)) {
                ToastUtils.showToast(FeedBackActivity.this, R.string.nonet_download_alert);
            } else {
                // The untrimmed text is sent, with every exact, case-sensitive occurrence of
                // "<script>" and "</script>" removed.
                paramsMap.put("Feedback_content", contentEdit.getText().toString().replaceAll("<script>", "").replaceAll("</script>", ""));
                paramsMap.put("Feedback_type", String.valueOf(selectedSubject + 1));
                paramsMap.put("mail", mail);
                paramsMap.put("uuid", getUuid());
                paramsMap.put("phone_app_id",
                        String.valueOf(900001));
                paramsMap.put("mac_addr", getMacAddress());
                paramsMap.put("os_version", Build.VERSION.RELEASE);
                paramsMap.put("versionName", getAppVersion());
                
                paramsMap.put("Phone_device", brand + ":" + model);
                paramsMap.put("os_name", "android");
                paramsMap.put("title", "0");
                paramsMap.put("phone_language", Locale.getDefault().getLanguage());
                
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // A new dialog is created only when none is showing, so repeated
                        // submissions do not stack dialogs.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = ProgressDialog.show(
                                   FeedBackActivity.this,
                                    "",
                                    getString(R.string.processing_wait), true,
                                    true);
                        }
                    }

                    @Override
                    protected void onPostExecute(String code) {
                        super.onPostExecute(code);
                        // A null code, produced by any failure in doInBackground, and any value
                        // other than "100" both end in the failed toast; only "100" thanks the
                        // user and closes the screen.
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                        if (code != null
                                && "100"
                                        .equals(code)) {
                            ToastUtils
                                    .showToast(FeedBackActivity.this,
                                            R.string.thanks_for_feedback);
                            finish();
                        } else {
                            ToastUtils.showToast(FeedBackActivity.this,
                                    R.string.failed);
                        }
                    }

                    @Override
                    protected String doInBackground(Void... arg0) {
                        String resultStatus = null;
                        try {
                            List<BasicNameValuePair> params = AppUtils.toNameValuePairs(paramsMap, null);

                            HttpPost post = createPostRequest("http://feedback-server.example/android/userFeedback.htm");
                            HttpClient httpClient = HttpClientFactory
                                    .createClient(FeedBackActivity.this);
                            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                                    params, "UTF-8");
                            post.setEntity(formEntity);
                            HttpResponse httpResponse = httpClient.execute(post);
                            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String jsonString = EntityUtils
                                        .toString(httpResponse.getEntity());
                                if (jsonString != null
                                        && !TextUtils.isEmpty(jsonString)) {
                                    JSONObject jsonObject = new JSONObject(
                                            jsonString);
                                    JSONObject dataObj = jsonObject
                                            .optJSONObject("data");
                                    resultStatus = dataObj.optString("code");
                                    return resultStatus;
                                }
                            } else {
                                HttpEntity entity = httpResponse.getEntity();
                                // Consuming the body of a non-200 reply lets HttpClient release
                                // the connection.
                                entity.consumeContent();
                            }
                        } catch (Exception e) {

                        }
                        return resultStatus;
                    }

                }.execute();
            }
        }
    }
    
    private String getMacAddress() {
        // The address is read from the current Wi-Fi connection info.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WifiInfo是存储WIFI信息的一个类
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 获取MAC地址
        String address = wifiInfo.getMacAddress();
        // A missing address becomes the four-letter text "null", so the mac_addr field is never
        // left out.
        return address == null ? "null" : address;
    }
    
    private String getUuid() {
        // A random UUID is made the first time the stored value is empty and written back under
        // SETTING_PRE, so later submissions from this install send the same uuid.
        String uuid = PreferenceStore.getString(FeedBackActivity.this,
                "SETTING_PRE", PreferenceStore.Key.Uuid.NAME,
                PreferenceStore.Key.Uuid.DEFAULT);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceStore.putString(FeedBackActivity.this,
                    "SETTING_PRE", PreferenceStore.Key.Uuid.NAME,
                    uuid);
        }
        return uuid;
    }
    
    public String getAppVersion() {
        String packageName = getPackageName();
        String version = "";
        PackageInfo packageInfo;
        // If the package lookup throws, the method returns the empty string it started with.
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (Exception e) {

        }
        return version;
    }
 
}
