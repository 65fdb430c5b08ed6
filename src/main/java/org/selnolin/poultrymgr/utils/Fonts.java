package org.selnolin.poultrymgr.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces bundled under assets/fonts. Each font is loaded once and then shared; a font that
 * cannot be loaded falls back to the default typeface so the caller's view still renders.
 */
public class Fonts {

    private static final String TAG = "Fonts";
    private static final String FONTS_DIR = "fonts/";

    private static final String OPEN_SANS_LIGHT = "OpenSans-Light.ttf";
    private static final String OPEN_SANS_REGULAR = "OpenSans-Regular.ttf";
    private static final String OPEN_SANS_SEMI_BOLD = "OpenSans-SemiBold.ttf";
    private static final String ROBOTO_BOLD_CONDENSED = "Roboto-BoldCondensed.ttf";
    private static final String ROBOTO_LIGHT = "Roboto-Light.ttf";

    /** Loaded typefaces by asset file name. */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private Fonts() {
    }

    public static Typeface open_sans_light(Context context) {
        return get(context, OPEN_SANS_LIGHT);
    }

    public static Typeface open_sans_regular(Context context) {
        return get(context, OPEN_SANS_REGULAR);
    }

    public static Typeface open_sans_semi_bold(Context context) {
        return get(context, OPEN_SANS_SEMI_BOLD);
    }

    public static Typeface roboto_bold_condensed(Context context) {
        return get(context, ROBOTO_BOLD_CONDENSED);
    }

    public static Typeface roboto_light(Context context) {
        return get(context, ROBOTO_LIGHT);
    }

    /**
     * Returns the cached typeface, loading "fonts/" + fileName from the assets on first use. A
     * failed load is not cached, so a later call tries again.
     */
    private static synchronized Typeface get(Context context, String fileName) {
        Typeface typeface = CACHE.get(fileName);
        if (typeface == null) {
            try {
                // The application context's assets outlive any activity passed in.
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONTS_DIR + fileName);
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not load font " + FONTS_DIR + fileName, e);
                return Typeface.DEFAULT;
            }
            CACHE.put(fileName, typeface);
        }
        return typeface;
    }
}
