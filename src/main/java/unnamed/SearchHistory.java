package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatra.mytube.activity.MyTubeApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The search keywords, newest first, kept in SharedPreferences ("search_history", key "keywords",
 * a JSON array) so that they survive a restart. A keyword searched again moves to the front.
 */
public class SearchHistory {

    private static final String PREFS_NAME = "search_history";
    private static final String KEY_KEYWORDS = "keywords";

    private static SearchHistory instance;

    public static synchronized SearchHistory getInstance() {
        if (instance == null) {
            instance = new SearchHistory();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return MyTubeApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The keywords, newest first, in a new list that callers may change. */
    public synchronized List<String> getHistory() {
        List<String> keywords = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(getPrefs().getString(KEY_KEYWORDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                keywords.add(array.getString(i));
            }
        } catch (JSONException e) {
            DebugLog.log(e.toString());
        }
        return keywords;
    }

    public synchronized void add(String keyword) {
        List<String> keywords = getHistory();
        keywords.remove(keyword);
        keywords.add(0, keyword);
        getPrefs().edit().putString(KEY_KEYWORDS, new JSONArray(keywords).toString()).apply();
    }
}
