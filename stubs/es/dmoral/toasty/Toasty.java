/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves here.
 * Written from this project's calls only: each call returns a plain Android Toast with the
 * message, prefixed by a mark for its kind when an icon is asked for.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "\u2714 " : "");
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "\u2716 " : "");
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "\u26A0 " : "");
    }

    public static Toast warning(Context context, int message, int duration, boolean withIcon) {
        return warning(context, context.getString(message), duration, withIcon);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? "\u2139 " : "");
    }

    private static Toast make(Context context, CharSequence message, int duration, String mark) {
        return Toast.makeText(context, mark + message, duration);
    }
}
