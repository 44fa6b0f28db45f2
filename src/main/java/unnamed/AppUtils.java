/*
 * Static helpers shared across the app: screen metrics, byte-size and duration text, file-path
 * parsing, regex extraction, package and signature queries, store launching, and a shared HTTP
 * client. Screen width and height are measured together on the first call to either getter and
 * then reused for the life of the process. The screen, language and signature helpers reach the
 * application through its static instance, so they need that instance to exist before they are
 * called. The signature MD5 is computed once and cached in a static field.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talsatra.entity.MediaFileInfo;
import com.talsatra.mytube.activity.MyTubeApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.apache.http.message.BasicNameValuePair;

public class AppUtils {

	/**
	 * Shared observable whose observer ignores every event, usable where a caller needs an
	 * observable but has nothing to react to.
	 */
	public static final Observable<Event> defaultObservable = new SimpleObservable(new Observer() {
        @Override
        public void onEvent(Event event) {}
    }); 
	
	/**
	 * One client shared by callers such as the plugin loader so connections are pooled; connecting
	 * may take 20 s and each read may wait 60 s.
	 */
	public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
	
	public static int getScreenWidthOfApp() {
		return AppUtils.getScreenWidth(MyTubeApplication.getInstance());
	}
	
	public static int getScreenWidth(Context context) {
		// -1 marks "not yet measured"; both dimensions are filled together, so a later
		// getScreenHeight call uses the cached value without asking the WindowManager again.
		if (-1 == screenWidth) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
	        screenWidth = dm.widthPixels;
	        screenHeight = dm.heightPixels;
		}
        return screenWidth;
    }
	
	public static int getScreenHeight(Context context) {
		// Same lazy measurement as getScreenWidth; whichever getter runs first fills both cached
		// fields.
		if (-1 == screenHeight) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
	        screenWidth = dm.widthPixels;
	        screenHeight = dm.heightPixels;
		}
        return screenHeight;
    }
	
	/**
	 * Returns 0 when the package manager does not know this app's own package name.
	 */
	public static int getVersionCode(Context context) {
		int version = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Cached by the screen getters; -1 means not measured yet.
	 */
	private static int screenWidth = -1;
	private static int screenHeight = -1;
	
	private static DecimalFormat decimalFormat = new DecimalFormat(".00");
	
	/**
	 * Picks the largest unit the value reaches and prints two decimals, or none once the figure is
	 * over 100: 1536 gives "1.50 KB", while 157286400 bytes is 150 MB and gives "150 MB". Values
	 * below 1024 print as whole bytes. The decimal separator follows the default locale.
	 */
	public static String formatBytes(long bytes) {
		long kb = 1024;
		long mb = 1024 * kb;
		long gb = 1024 * mb;
		if (bytes >= gb) {
			return String.format("%.2f GB", (float) bytes / gb);
		}
		if (bytes >= mb) {
			float f = (float) bytes / mb;
			return String.format(f > 100 ? "%.0f MB" : "%.2f MB", f);
		}
		if (bytes >= kb) {
			float f = (float) bytes / kb;
			return String.format(f > 100 ? "%.0f KB" : "%.2f KB", f);
		}
		return String.format("%d B", bytes);
	}
	
	/**
	 * Rounds to digits decimals by scaling by 10^digits, then formats with no space before the
	 * unit. With digits 2, 1536 becomes 1.5 KB → "1.50KB"; with digits 1 the minimum fraction
	 * digits drop to 1 too, giving "1.5KB". Sizes under 1024 are truncated, so 512.7 gives "512B".
	 */
	public static String formatSize(float size, int digits) {
        float scale = 1.0f;

        for (int i = 0; i < digits; i++) {
            scale = scale * 10;
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        decimalFormat.setMaximumFractionDigits(digits);
        String result = "";

        if (size < 1024) {
            result = (int) size + "B";
        } else if ((size = size / 1024) < 1024) {
            result = decimalFormat.format(Math.round(size * scale) / scale) + "KB";
        } else if ((size = size / 1024) < 1024) {
            result = decimalFormat.format(Math.round(size * scale) / scale) + "MB";
        } else {
            size = size / 1024;
            result = decimalFormat.format(Math.round(size * scale) / scale) + "GB";
        }

        return result;

    }
	
	/**
	 * Takes a duration in seconds. 3725 splits into 1 h, 2 min, 5 s and gives "1:02:05"; 125 has
	 * no hours and gives "02:05".
	 */
	public static String formatDuration(long duration) {
		long hours = 0;
		long minutes = 0;
		long seconds = 0;

		if (duration >= 3600) {
			hours = duration / 3600;
			duration -= hours * 3600;
		}
		if (duration >= 60) {
			minutes = duration / 60;
			duration -= minutes * 60;
		}
		seconds = duration;

		StringBuilder timeStringBuilder = new StringBuilder(8);
		Formatter formatter = new Formatter(timeStringBuilder,Locale.getDefault());

		String text = null;
		if (hours > 0) {
			text = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			text = formatter.format("%02d:%02d", minutes, seconds).toString();
		}
		formatter.close();
		return text;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 16 dp at density 2.75 is 44.0,
	 * +0.5 → 44. A null context yields 0.
	 */
	public static int dpToPx(Context context, float dp) {
		if (context == null) {
			return 0;
		}
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Collects capture group 1 of every match, so the expression must contain at least one
	 * capturing group or group(1) throws.
	 */
	public static ArrayList<String> regexFindAll(final String src,
			final String expression) {
		final ArrayList<String> list = new ArrayList<String>();
		final Pattern pattern = Pattern.compile(expression);
		final Matcher matcher = pattern.matcher(src);
		while (matcher.find()) {
			list.add(matcher.group(1));
		}
		return list;
	}

	public static double toRadians(double angle) {
		// 180 gives π.
		return Math.PI * angle / 180;
	}

	/**
	 * Based on System.nanoTime, which is monotonic with an arbitrary origin, so only differences
	 * between two results mean anything.
	 */
	public static long getUptimeMillis() {
		return System.nanoTime() / 1000000;
	}

	public static boolean isExternalStorageMounted() {
		final String state = android.os.Environment.getExternalStorageState();
		return TextUtils.equals(state, android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reads column 1 of the row the cursor is already on; the cursor is not moved, so the caller
	 * must position it first. An empty or null cursor gives null.
	 */
	public static MediaFileInfo getMediaFileInfoFromCursor(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		return getMediaFileInfo(cursor.getString(1));
	}

	/**
	 * Returns null for an empty path or a file that does not exist; otherwise snapshots
	 * permissions, size and modification time at call time.
	 */
	public static MediaFileInfo getMediaFileInfo(String filePath) {
		MediaFileInfo info = null;
		File file = null;
		if (!TextUtils.isEmpty(filePath)) {
			file = new File(filePath);
			if (file.exists()) {
				info = new MediaFileInfo();
				info.canRead = file.canRead();
				info.canWrite = file.canWrite();
				info.isHidden = file.isHidden();
				info.fileName = getFileName(filePath);
				info.modifiedDate = file.lastModified();
				info.filePath = filePath;
				info.fileSize = file.length();
			}
		}
		return info;
	}

	/**
	 * A dot before the last path separator belongs to a directory: for "dir.v2/file" the dot is at
	 * 3 and the separator at 6, so the result is -1.
	 */
	public static int getExtensionDotIndex(String fileName) {
		int dot = -1;
		if (fileName != null) {
			dot = fileName.lastIndexOf('.');
			if (getLastSeparatorIndex(fileName) > dot) {
				dot = -1;
			}
		}
		return dot;
	}

	public static int getLastSeparatorIndex(String fileName) {
		// Considers both '/' and '\\' so paths in either style work.
		return fileName == null ? -1 : Math.max(fileName.lastIndexOf('/'),
				fileName.lastIndexOf('\\'));
	}

	/**
	 * "a/b.tar.gz" gives "gz", a name with no extension gives "", and null gives null.
	 */
	public static String getFileExtension(final String fileName) {
		if (fileName == null)
			return null;
		final int dot = getExtensionDotIndex(fileName);
		return dot == -1 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * Only '/' counts as a separator: "/sdcard/a.mp4" gives "a.mp4", but a bare "a.mp4" gives "".
	 */
	public static String getFileName(String filePath) {
		String result = "";
		int n = filePath.lastIndexOf('/');
		if (n != -1) {
			result = filePath.substring(n + 1);
		}
		return result;
	}

	/**
	 * Appends to the given list, creating one only if it is null; with a null map the list comes
	 * back unchanged, possibly null. Pair order follows HashMap iteration.
	 */
	public static ArrayList<BasicNameValuePair> toNameValuePairs(
			final HashMap<String, String> map,
			ArrayList<BasicNameValuePair> params) {
		if (map != null) {
			if (params == null) {
				params = new ArrayList<BasicNameValuePair>();
			}
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(),
						entry.getValue()));
			}
		}
		return params;
	}

	/**
	 * Asks the media scanner to index the file so it appears in media apps; any failure is
	 * swallowed.
	 */
	public static void scanMediaFile(Context context, String path) {
		if (context == null || path == null) {
			return;
		}
		try {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.fromFile(new File(path)));
			context.sendBroadcast(mediaScanIntent);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Reads only the process's standard output and prints each line; the exit status is not
	 * checked.
	 */
	public static void execShell(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			reader.close();
		} catch (IOException e) {
			DebugLog.log(e);
		}
	}

	public static String getAndroidId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * GET_META_DATA only makes the lookup succeed or throw; NameNotFoundException is the "not
	 * installed" answer.
	 */
	public static boolean isPackageInstalled(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Empty means the signature MD5 has not been computed yet.
	 */
	private static String appSignatureHash = "";

	/**
	 * Pads each byte to two hex digits, for example 0x0a becomes "0a", so an MD5 yields 32
	 * characters; if MD5 is unavailable the result is "".
	 */
	public static String md5Hex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bytes);
			byte[] messageDigest = md.digest();

			for (int i = 0; i < messageDigest.length; i++) {
				if (Integer.toHexString(0xFF & messageDigest[i]).length() == 1) {
					hex.append("0").append(
							Integer.toHexString(0xFF & messageDigest[i]));
				} else {
					hex.append(Integer.toHexString(0xFF & messageDigest[i]));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hex.toString();
	}

	/**
	 * Hashes only the first signing certificate. On failure "" is returned and nothing is cached,
	 * so the next call tries again.
	 */
	public static String getAppSignatureMd5() {
		if (!TextUtils.isEmpty(appSignatureHash)) {
			return appSignatureHash;
		}
		try {
			PackageInfo packageInfo = MyTubeApplication
					.getInstance()
					.getPackageManager()
					.getPackageInfo(
							MyTubeApplication.getInstance().getPackageName(),
							PackageManager.GET_SIGNATURES);

			appSignatureHash = AppUtils.md5Hex(packageInfo.signatures[0].toByteArray());
			return appSignatureHash;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getSystemLanguage() {
		return MyTubeApplication.getInstance().getResources()
				.getConfiguration().locale.getLanguage();
	}

	/**
	 * Returns group 1 of the first match, or "" when nothing matches; the regex needs a capturing
	 * group.
	 */
	public static String matchGroup(String input, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}
	
	public static String getQueryValue(String url) {
		String value = null;
		String[] kvs = url.split("\\?");
		if (kvs.length < 2) {
			return value;
		}
		kvs = kvs[1].split("&");
		for (String kv : kvs) {
			String[] parts = kv.split("=");
			if (2 == parts.length) {
				value = parts[1];
				return value;
			}
		}
		return value;
	}
	
	/**
	 * If the market: URI has no handler, startActivity throws and the web store page is opened
	 * instead; NEW_TASK lets a non-activity context start these intents.
	 */
	public static void launchAppOrMarket(String packageName, Context context) {
		if (AppUtils.isPackageInstalled(packageName, context.getApplicationContext())) {
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
		} else {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
	
	/**
	 * Looks up the platform dimension by name at runtime; 0 when the resource is absent or the
	 * lookup fails.
	 */
	public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
