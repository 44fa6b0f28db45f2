/*
 * Loads the plugin's entry class through PluginLoader and calls its static getVideoGetter(referer,
 * userAgent) by reflection; any failure, including a missing class loader, yields null.
 */
package unnamed;

import android.content.Context;

import com.quavavo.vg.interfaces.IVideoGetter;

public class VideoGetterFactory {
	public static IVideoGetter createVideoGetter(Context context, String referer, String userAgent) {
		IVideoGetter getter = null;
		try {
			Class<?> cls = PluginLoader.getInstance().getDexClassLoader(context).loadClass("com.quavavo.vg.VideoGetter");
			getter = (IVideoGetter)cls.getMethod("getVideoGetter", String.class, String.class).invoke(null, new Object[]{referer, userAgent});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getter;
	}
}
