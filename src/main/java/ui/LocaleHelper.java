/*
 * Switches both the JVM default Locale and the Resources configuration of the given context to a
 * language code, so later resource lookups and formatting use it.
 */
package ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Applies the app's language. */
public class LocaleHelper {
    public static void setLocale(Context context, String lang) {
        // A null or empty code changes nothing.
        if (lang == null || lang.isEmpty()) return;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Works on a copy of the current configuration, so its other fields carry over.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
