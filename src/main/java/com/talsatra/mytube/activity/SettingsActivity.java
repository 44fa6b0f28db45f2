/*
 * Settings screen with rows for language, update check, cache clearing, Wi-Fi-only downloads and
 * the number of parallel download tasks. Stored values are read from the "SETTING_PRE" preferences
 * in initViews and written back on each relevant click, and a single onClick dispatches on view
 * id. Labels are set in onResume rather than onCreate, so a language chosen in LanguageActivity
 * shows when the user returns. The task count buttons move the count only within 1 to 4.
 */
package com.talsatra.mytube.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.happy.vision.R;
import com.talsatra.language.LanguageActivity;
import com.talsatra.view.SuccessTickView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import unnamed.ActivityNavigator;
import unnamed.AppInfo;
import unnamed.DownloadManager2;
import unnamed.PreferenceStore;
import unnamed.UpdateChecker;
import unnamed.WifiOnlyPreference;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView wifiSwitch;
	private ImageView delButton;
	private ImageView addButton;
	/**
	 * Number of parallel download tasks. The minus and plus buttons move it only within 1 to 4,
	 * saving each change.
	 */
	private int taskCount;
	/**
	 * Stored alongside the Wi-Fi-only flag. The switch toggles it between 0 and 2 and leaves any
	 * other value as it is.
	 */
	private int wifiMode;
	private TextView taskCountText;
	private TextView titleLabel;
	private TextView cleanCacheTitle;
	private TextView cleanCacheMessage;
	private TextView languageTitle;
	private TextView languageMessage;
	private TextView wifiTitle;
	private TextView wifiMessage;
	private TextView downloadTaskTitle;
	private TextView downloadTaskMessage;
	private TextView updateTitle;
	private TextView updateMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		initViews();
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		// Refreshed on every resume so the labels follow the current language.
		refreshTexts();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initViews() {
		
		findViewById(R.id.title_left_layout).setOnClickListener(this);
		titleLabel = (TextView) findViewById(R.id.title_lable);
		
		findViewById(R.id.settings_change_language_ll).setOnClickListener(this);
		languageTitle = (TextView) findViewById(R.id.settings_change_language_title);
		languageMessage = (TextView) findViewById(R.id.settings_change_language_message);
		
		findViewById(R.id.settings_check_update_ll).setOnClickListener(this);
		updateTitle = (TextView) findViewById(R.id.settings_check_update_title);
		updateMessage = (TextView) findViewById(R.id.settings_check_update_message);

		findViewById(R.id.settings_clean_cache_ll).setOnClickListener(this);
		cleanCacheTitle = (TextView) findViewById(R.id.settings_clean_cache_title);
		cleanCacheMessage = (TextView) findViewById(R.id.settings_clean_cache_message);
	
		downloadTaskTitle = (TextView) findViewById(R.id.setting_down_tasknum_title);
		downloadTaskMessage = (TextView) findViewById(R.id.setting_down_tasknum_message);
		
		wifiTitle = (TextView) findViewById(R.id.settings_wifi_title);
		wifiMessage = (TextView) findViewById(R.id.settings_wifi_message);
		
		taskCount = PreferenceStore.getInt(this, "SETTING_PRE",
				PreferenceStore.Key.TASK_COUNT.key, PreferenceStore.Key.TASK_COUNT.defaultValue.intValue());
		wifiMode = PreferenceStore.getInt(this, "SETTING_PRE",
				PreferenceStore.Key.WIFI_MODE.key, PreferenceStore.Key.WIFI_MODE.defaultValue.intValue());
		
		wifiSwitch = (ImageView) findViewById(R.id.setting_wifi_switch);
		wifiSwitch.setOnClickListener(this);
		// The switch image follows WifiOnlyPreference, not the wifiMode value read above.
		setSwitchBackground(wifiSwitch, WifiOnlyPreference.getInstance().isWifiOnly());
		
		delButton = (ImageView) findViewById(R.id.setting_del_btn);
		addButton = (ImageView) findViewById(R.id.setting_add_btn);
		delButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		
		taskCountText = (TextView) findViewById(R.id.setting_task_tv);
		taskCountText.setText(taskCount + "");
	}
	
	private void refreshTexts() {
		
		titleLabel.setText(R.string.settings_title);
		
		cleanCacheTitle.setText(R.string.settings_cleancache_title);
		cleanCacheMessage.setText(R.string.settings_clean_cache_message);
		
		languageTitle.setText(R.string.settings_language_title);
		languageMessage.setText(ActivityNavigator.getInstance().getLanguageName());
		
		wifiTitle.setText(R.string.settings_wifi_title);
		wifiMessage.setText(R.string.settings_wifi_message);
		
		downloadTaskTitle.setText(R.string.setting_down_tasknum);
		downloadTaskMessage.setText(R.string.setting_tasknum_oth);
		
		updateTitle.setText(R.string.settings_check_update_title);
		// Fills the current version name into the format string resource.
		updateMessage.setText(String.format(getString(R.string.settings_current_version), AppInfo.getVersionName(this)));
	}

	private void setSwitchBackground(View view, boolean switchOn) {
		
		if (view != null) {
			
			if (switchOn) {
				
				view.setBackgroundResource(R.drawable.tube_setting_button_open);
			}
			
			else {
				
				view.setBackgroundResource(R.drawable.tube_setting_button_close);
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.settings_clean_cache_ll:
			clearCache();
			break;
		case R.id.settings_check_update_ll:
			new UpdateChecker(this, true, true).check();
			break;
		case R.id.settings_change_language_ll:
			ActivityNavigator.startActivity(this, LanguageActivity.class);
			break;
		case R.id.setting_wifi_switch:
			// Flips the stored flag, updates the image, then mirrors the change into WIFI_MODE: 0
			// becomes 2 and 2 becomes 0.
			boolean newState = !WifiOnlyPreference.getInstance().isWifiOnly();
			setSwitchBackground(wifiSwitch, newState);
			WifiOnlyPreference.getInstance().setWifiOnly(newState);
			
			if (wifiMode == 0) {
				wifiMode = 2;
			}
			
			else if (wifiMode == 2) {
				wifiMode = 0;
			}
			
			PreferenceStore.putInt(this, "SETTING_PRE",
					PreferenceStore.Key.WIFI_MODE.key, wifiMode);
			break;
		case R.id.setting_del_btn:
			// Decreases the count only while it is above 1. The new count is saved before
			// DownloadManager2.startAll runs, so anything it reads from preferences sees the new
			// value.
			if (taskCount > 1) {
				taskCount -= 1;
				taskCountText.setText(taskCount + "");
				PreferenceStore.putInt(this, "SETTING_PRE",
						PreferenceStore.Key.TASK_COUNT.key, taskCount);
				DownloadManager2.startAll();
				updateTaskButtons();
			}
			break;
			
		case R.id.setting_add_btn:
			// At 4, presses are ignored. From 3, the count becomes 4 and updateTaskButtons
			// disables the plus button.
			if (taskCount < 4) {
				taskCount += 1;
				taskCountText.setText(taskCount + "");
				PreferenceStore.putInt(this, "SETTING_PRE",
						PreferenceStore.Key.TASK_COUNT.key, taskCount);
				DownloadManager2.startAll();
				updateTaskButtons();
			}
			break;
			
		case R.id.title_left_layout:
			finish();
			break;
		}
	}
	
	/**
	 * For example, a count of 1 disables minus, a count of 4 disables plus, and 2 or 3 enable
	 * both.
	 */
	private void updateTaskButtons() {
		
		if (taskCount < 2) {
			
			delButton.setEnabled(false);
			addButton.setEnabled(true);
		}
		
		else if (taskCount > 3) {
			
			addButton.setEnabled(false);
			delButton.setEnabled(true);
		}
		
		else {
			
			addButton.setEnabled(true);
			delButton.setEnabled(true);
		}
	}

	/**
	 * Removes the WebView databases by name, then clears the cache directory. The success toast
	 * appears only if nothing threw; any failure is silently ignored.
	 */
	private void clearCache() {
		
		try {
			
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
			
			File cacheDir = getCacheDir();
			
			// Deletes every cache entry last modified before now.
			deleteFilesOlderThan(cacheDir, System.currentTimeMillis());
			
			showClearSuccessToast();
		}
		
		catch (Exception e) {
			
		}
	}

	private void showClearSuccessToast() {
		
		// Empty text, because the custom tick layout set below replaces the toast's content.
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		View tickView = LayoutInflater.from(this).inflate(
				R.layout.clear_success_toast, null);
		
		SuccessTickView successTickView = (SuccessTickView) tickView
				.findViewById(R.id.success_tick);
		
		toast.setView(tickView);
		toast.show();
		// The tick animation starts right after the toast is shown.
		successTickView.startTickAnim();
	}

	/**
	 * Walks depth-first, so a directory's contents are deleted before the directory itself, which
	 * File.delete can remove only once it is empty. Returns how many files and directories were
	 * deleted. An exception, such as a null listing, ends the walk at that level but keeps the
	 * count so far.
	 */
	private int deleteFilesOlderThan(File file, long time) {
		
		int count = 0;
		
		if (file != null && file.isDirectory()) {
			
			try {
				
				File[] files = file.listFiles();
				
				for (File child : files) {
					
					if (child.isDirectory()) {
						
						count += deleteFilesOlderThan(child, time);
					}
					
					if (child.lastModified() < time) {
						
						if (child.delete()) {
							
							count++;
						}
					}
				}
			}
			
			catch (Exception e) {
				
			}
		}
		
		return count;
	}
}
