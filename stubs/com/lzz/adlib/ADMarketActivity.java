package com.lzz.adlib;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.happy.vision.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.AdPagerAdapter;
import unnamed.AppUtils;

/**
 * Stand-in for the ad library's ad market screen (com.lzz.adlib.ADMarketActivity; the library is an
 * ad service's and is not rebuilt here): loads the ad lists from the app's ad server and shows a tab
 * per list, through the app's AdPagerAdapter and AdListAdapter.
 * <p>
 * Request: GET http://api.videoapp.example/ads.json<br>
 * Answer: a JSON array of lists, {"name": "&lt;list name&gt;", "ads": [ad, ...]}, each ad
 * {"icon": "&lt;image url&gt;", "title": "...", "description": "...", "tgurl": "&lt;url opened on tap&gt;"}.
 */
public class ADMarketActivity extends AppCompatActivity {

    private static final String ADS_URL = "http://api.videoapp.example/ads.json";

    private ViewPager pager;
    private TabLayout tabs;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_market);
        setTitle(R.string.misc_ads_title);
        pager = (ViewPager) findViewById(R.id.ad_pager);
        tabs = (TabLayout) findViewById(R.id.ad_tabs);
        status = (TextView) findViewById(R.id.ad_status);
        status.setText(R.string.misc_ads_loading);

        Request request = new Request.Builder().url(ADS_URL).build();
        AppUtils.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        showFailure();
                        return;
                    }
                    final ADList ads = parse(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(ads);
                        }
                    });
                } catch (Exception e) {
                    showFailure();
                } finally {
                    response.close();
                }
            }
        });
    }

    private static ADList parse(String json) throws Exception {
        ADList ads = new ADList();
        JSONArray lists = new JSONArray(json);
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            JSONArray items = list.optJSONArray("ads");
            ArrayList<ADInfo> infos = new ArrayList<ADInfo>();
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                ADInfo info = new ADInfo();
                info.icon = item.optString("icon");
                info.title = item.optString("title");
                info.description = item.optString("description");
                info.tgurl = item.optString("tgurl");
                infos.add(info);
            }
            ads.mADListName.add(list.optString("name"));
            ads.mADInfos.add(infos);
        }
        return ads;
    }

    private void show(ADList ads) {
        if (isFinishing()) {
            return;
        }
        pager.setAdapter(new AdPagerAdapter(getSupportFragmentManager(), this, ads));
        tabs.setupWithViewPager(pager);
        status.setVisibility(ads.mADListName.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText(R.string.misc_ads_none);
    }

    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.misc_ads_failed);
            }
        });
    }
}
