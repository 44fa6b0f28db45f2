/*
 * Static logging calls for messages, throwables, tagged messages and category/action events, all
 * with empty bodies; loading the class only records the names of its own declared methods in
 * methodNames.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class DebugLog {
	private static String className = DebugLog.class.getName();
	private static ArrayList<String> methodNames = new ArrayList<String>();
	
	static {
		Method[] methods = DebugLog.class.getDeclaredMethods();
		for (int i = 0, len = methods.length; i < len; i++) {
			methodNames.add(methods[i].getName());
		}
	}
	
	// Logging is a no-op in this build.
	public static void log(String msg){
	}

	public static void log(Throwable e){
	}

	public static void logWithTag(String tag, String msg){
	}

	public static void logEvent(String category, String action) {
	}
}
