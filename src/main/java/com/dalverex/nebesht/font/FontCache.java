/*
 * Keeps Typeface objects in a static synchronized Hashtable so that repeated lookups return one
 * shared instance. Resource fonts are keyed by the id's decimal string and file fonts by the name
 * passed in.
 */
package com.dalverex.nebesht.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public class FontCache {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * A loading exception returns null and caches nothing, so a later call tries again.
     */
    public static Typeface getFontById(Context ctx, int id) {
        Typeface typeface = cache.get(String.valueOf(id));
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(ctx, id);
            } catch (Exception e) {
                return null;
            }
            // Hashtable rejects null values, so a null result from getFont is returned uncached.
            if (typeface != null) cache.put(String.valueOf(id), typeface);
        }
        return typeface;
    }

    /**
     * Names starting with "/" are read as file paths and all others from the assets fonts folder.
     * An exception returns null without caching.
     */
    public static Typeface getFontByName(Context ctx, String fontFileName) {
        Typeface typeface = cache.get(fontFileName);

        if (typeface == null) {
            try {
                if (fontFileName.startsWith("/")) {
                    // custom font
                    typeface = Typeface.createFromFile(fontFileName);
                } else {
                    // asset font
                    Log.d("FONT_CACHE", "fonts/" + fontFileName);
                    typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontFileName);
                }
            } catch (Exception e) {
                return null;
            }

            cache.put(fontFileName, typeface);
        }

        return typeface;
    }
}
