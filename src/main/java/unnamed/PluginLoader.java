/*
 * Keeps one process-wide loader for a video-fetching plugin APK kept under the app's files
 * directory. The constructor reads a bundled properties file to pick the plugin name, the version
 * and the newest version directory holding an APK. If no APK is there yet, it copies the bundled
 * asset in, then builds a DexClassLoader over it. It then asks an update server for a newer build.
 * A download goes into the next version's directory and its number is saved in preferences, so a
 * later start picks it up. pluginPath and version must be set by the config before the copy and
 * load steps use them.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talsatra.mytube.activity.MyTubeApplication;
import com.talsatra.videoGetter.DynamicJarLoader;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PluginLoader {

	// dex, 插件文件名
	private String pluginName;
	/**
	 * Starts as the version saved in preferences, or the properties value if none was saved; sent
	 * to the update server and used to number the next download.
	 */
	private int version;
	private volatile DexClassLoader dexClassLoader;
	private String pluginPath = "";
	private PluginConfig config;

	private static volatile PluginLoader instance = null;

	/**
	 * -1 means no plugin download has completed yet.
	 */
	private int getSavedCode() {
		return PreferenceManager.getDefaultSharedPreferences(MyTubeApplication.getInstance()).getInt("getvideo_code", -1);
	}

	/**
	 * commit writes synchronously, so the code is stored before the downloaded file is renamed
	 * into place.
	 */
	private void saveCode(int code) {
		PreferenceManager.getDefaultSharedPreferences(MyTubeApplication.getInstance()).edit().putInt("getvideo_code", code).commit();
	}

	/**
	 * When the APK is missing, copy and load run on a background thread; meanwhile dexClassLoader
	 * stays null until getDexClassLoader fills it.
	 */
	private PluginLoader() {
		config = new PluginConfig();
		config.loadProperties(MyTubeApplication.getInstance());
		if (!new File(pluginPath).exists()) {
			new Thread() {
				public void run() {
					try {
						copyPluginFromAssets();
						loadPlugin(MyTubeApplication.getInstance());
					} catch (IOException e) {
					}
				}
			}.start();
		} else {
			loadPlugin(MyTubeApplication.getInstance());
		}
		new UpdateChecker().checkUpdate();
	}

	class PluginConfig {
		private final String propertiesPath = "plugin/videogetter_plugin.propertys";

		/**
		 * Layout is files/<name>/<version>/<name>.apk. With version 3 and directories "3", "5" and
		 * "x", the "5" APK is chosen if it exists and "x" is skipped by its NumberFormatException.
		 * The version field itself stays 3.
		 */
		public void loadProperties(Context context) {
			Properties properties = new Properties();
			InputStream propertyStream = null;
			try {
				propertyStream = context.getAssets().open(propertiesPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null == propertyStream) {
				return;
			}
			try {
				properties.load(propertyStream);

				pluginName = properties.getProperty("plugin_name");
				version = getSavedCode();
				if (-1 == version) {
					version = Integer.valueOf(properties.getProperty("version"));
				}

				String dexDirPath = String.format("%s/%s", context.getFilesDir(), pluginName);
				String[] versionDirs = new File(dexDirPath).list();
				if (versionDirs == null) {
					pluginPath = String.format("%s/%s/%d/%s.apk", context.getFilesDir(), pluginName, version, pluginName);
				} else {
					int currentVer = version;
					pluginPath = String.format("%s/%s/%d/%s.apk", context.getFilesDir(), pluginName, version, pluginName);
					// prefer the newest downloaded version directory that holds a plugin file
					for (String versionDir : versionDirs) {
						try {
							int upgradeVer = Integer.valueOf(versionDir);
							if (upgradeVer > currentVer) {
								String upVerPath = String.format("%s/%s/%d/%s.apk", context.getFilesDir(), pluginName, upgradeVer, pluginName);
								if (new File(upVerPath).exists()) {
									currentVer = upgradeVer;
									pluginPath = upVerPath;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				propertyStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class UpdateChecker {

		/**
		 * Writes to a ".tmp" sibling and renames only after the whole body is read, so
		 * loadProperties never sees a part-written APK at the final path. Nothing happens if that
		 * version is already saved.
		 */
		private void downloadPlugin(String url, int newVer) {
			DebugLog.logWithTag("gggl", "start download plugin");
			String savePath = String.format("%s/%s/%d/%s.apk",
					MyTubeApplication.getInstance().getFilesDir(), pluginName, newVer, pluginName);
			File saveFile = new File(savePath);
			if (!saveFile.exists()) {
				saveFile.getParentFile().mkdirs();
				final File tmpSaveFile = new File(savePath + ".tmp");
				try {
					tmpSaveFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Request request = new Request.Builder().url(url).build();

				AppUtils.httpClient.newCall(request).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (!response.isSuccessful()) {
							// an error page is no plugin
							response.close();
							return;
						}
						InputStream is = null;
						byte[] buf = new byte[2048];
						FileOutputStream fos = null;
						try {
							long total = response.body().contentLength();
							DebugLog.logWithTag("gggl", "total------>" + total);
							long current = 0;
							is = response.body().byteStream();
							fos = new FileOutputStream(tmpSaveFile);
							int len = 0;
							while ((len = is.read(buf)) != -1) {
								current += len;
								fos.write(buf, 0, len);
								DebugLog.logWithTag("gggl", "current------>" + current);
							}
							fos.flush();
							saveCode(newVer);
							tmpSaveFile.renameTo(saveFile);
							DebugLog.logWithTag("gggl", "end download plugin");
						} catch (IOException e) {
							DebugLog.logWithTag("gggl", e.toString());
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								DebugLog.logWithTag("gggl", e.toString());
							}
						}
					};
				});
			}
		}

		/**
		 * Sends the current version as query parameters in HashMap order with a trailing '&'. A
		 * non-empty "url" in the JSON reply downloads version + 1: from version 4 the file goes to
		 * files/<name>/5/<name>.apk and takes effect on the next start. Failures are ignored.
		 */
		public void checkUpdate() {
			StringBuilder sb = new StringBuilder();
			sb.append("http://update-server.example").append("/pupgrade").append("?");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("vercode", String.valueOf(version));
			params.put("p3", "com.vision.videogetter");
			params.put("channel_id", "999");

			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			DebugLog.logWithTag("gggl", sb.toString());
			Request request = new Request.Builder().url(sb.toString()).build();
			AppUtils.httpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (null != response) {
						String data = response.body().string();
						try {
							JSONObject json = new JSONObject(data);
							String pluginUrl = json.optString("url");
							if (!TextUtils.isEmpty(pluginUrl)) {
								// 产生了插件升级请求
								MobclickAgent.onEvent(MyTubeApplication.getInstance(), "CheckMainPluginUpdate");
								downloadPlugin(pluginUrl, version + 1);
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	/**
	 * Double-checked locking; the volatile instance makes the fully built loader visible to other
	 * threads.
	 */
	public static PluginLoader getInstance() {
		if (instance == null) {
			synchronized (PluginLoader.class) {
				if (instance == null) {
					instance = new PluginLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null if the plugin file still cannot be found after the copy attempt.
	 */
	public DexClassLoader getDexClassLoader(Context context) {
		if (dexClassLoader == null) {
			// the copy from assets that the constructor started may still run: wait for it
			try {
				copyPluginFromAssets();
			} catch (IOException e) {
			}
			loadPlugin(context);
		}
		return dexClassLoader;
	}

	/**
	 * Copies the bundled "videoGetterDex.jar" asset to pluginPath only when that file is absent.
	 * It shares the instance monitor with loadPlugin, so a concurrent caller waits for a running
	 * copy to finish.
	 */
	private synchronized void copyPluginFromAssets() throws IOException {
		File dst = new File(pluginPath);
		dst.getParentFile().mkdirs();
		if (!dst.exists()) {
			try (InputStream is = MyTubeApplication.getInstance().getAssets().open("videoGetterDex.jar");
					FileOutputStream os = new FileOutputStream(dst)) {
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// a part copy is no plugin: the next use copies again
				dst.delete();
				throw e;
			}
		}
	}

	/**
	 * Leaves dexClassLoader unchanged when the APK is missing. Otherwise it builds one over the
	 * APK with the private "dex" directory for optimized output and the app's class loader as
	 * parent.
	 */
	private synchronized void loadPlugin(Context context) {
		DebugLog.logWithTag("gggl", pluginPath);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", String.valueOf(version));
		MobclickAgent.onEvent(MyTubeApplication.getInstance(), "LoadMainPlugin");
		if (new File(pluginPath).exists()) {
			dexClassLoader = DynamicJarLoader.INSTANCE.getDexClassLoader(pluginPath,
					context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), null, context.getClassLoader());
		}
	}
}
