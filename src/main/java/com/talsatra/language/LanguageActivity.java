/*
 * Shows a single-choice list of language names, each written in its own language, with the stored
 * choice checked. A tap stores the code, applies it to the app and closes the screen.
 * applyLanguage is static, so other code can apply a stored code with any Context.
 */
package com.talsatra.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.happy.vision.R;

import java.util.Locale;

/**
 * Lists the languages; the one chosen is stored (SharedPreferences "language", key "lang", as a
 * language code such as "es") and applied to the app's configuration, and the screen closes.
 */
public class LanguageActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "language";
    public static final String KEY_LANG = "lang";

    /**
     * The array order matches the rows, so a row's position indexes this array both for checking
     * the current choice and for saving a new one.
     */
    private static final String[] LANGUAGE_CODES = {
            "en", "es", "pt", "fr", "de", "it", "ru", "tr", "ar", "hi", "in", "vi", "th", "ja", "ko", "zh"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_language_title);

        String[] names = new String[LANGUAGE_CODES.length];
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            Locale locale = new Locale(LANGUAGE_CODES[i]);
            // Each language is named in itself; for example "es" gives "español".
            names[i] = locale.getDisplayName(locale);
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, names));
        // This is null when nothing was ever chosen, and then no row is checked.
        String current = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LANG, null);
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals(current)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                // apply() writes to disk in the background, but the new value is readable from the
                // preferences at once.
                editor.putString(KEY_LANG, LANGUAGE_CODES[position]).apply();
                // The application context carries the change to the app's shared resources, not
                // only to this screen, which is about to close.
                applyLanguage(getApplicationContext(), LANGUAGE_CODES[position]);
                finish();
            }
        });
        setContentView(list);
    }

    /**
     * Makes code the default locale and the locale of the app's resources.
     */
    public static void applyLanguage(Context context, String code) {
        Locale locale = new Locale(code);
        // The default locale also changes how the process formats dates and numbers.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Text already shown on screen is not redrawn by this call.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
