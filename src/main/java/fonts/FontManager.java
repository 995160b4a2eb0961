/*
 * getInstance creates one shared manager on its first call; getTypeface looks the name up in the
 * map and reads the asset only on a miss. Both are synchronized, so concurrent first calls neither
 * build two managers nor load one font twice.
 */
package fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets by file name, each once, and keeps them for later calls.
 */
public class FontManager {

    private static FontManager instance;

    private final Context context;
    private final Map<String, Typeface> typefaces = new HashMap<>();

    private FontManager(Context context) {
        // Keeps the application context, so the singleton does not hold the first caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager(context);
        }
        return instance;
    }

    public synchronized Typeface getTypeface(String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }
}
