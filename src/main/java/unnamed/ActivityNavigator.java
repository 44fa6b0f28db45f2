package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talsatra.mytube.activity.MyTubeApplication;

import java.util.Locale;

public class ActivityNavigator {

    /** Where LanguageActivity keeps the chosen language: a code such as "en" or "pt-BR". */
    public static final String LANGUAGE_PREFS = "language";
    public static final String LANGUAGE_KEY = "lang";

    private static ActivityNavigator instance;

    public static synchronized ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    public static void startActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /** The name of the language chosen in LanguageActivity, in that language; the system's when none is chosen. */
    public String getLanguageName() {
        String code = MyTubeApplication.getInstance()
                .getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE)
                .getString(LANGUAGE_KEY, null);
        Locale locale = TextUtils.isEmpty(code) ? Locale.getDefault()
                : Locale.forLanguageTag(code.replace('_', '-'));
        return locale.getDisplayName(locale);
    }
}
