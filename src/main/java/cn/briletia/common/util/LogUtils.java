/*
 * Thin wrappers over android.util.Log that do nothing unless the static enabled flag is set, and
 * it starts out false. Tag and message are appended to an empty string, so a null argument is
 * logged as the text "null".
 */
package cn.briletia.common.util;

import android.util.Log;

public class LogUtils {
    public static boolean enabled = false;

    public static void debug(String tag) {
        // The argument is logged as the message under the fixed tag "Briletia".
        debug("Briletia", tag);
    }

    public static void debug(String tag, String msg) {
        if (!enabled) return;
        Log.d("" + tag, "" + msg);
    }

    public static void warn(String msg) {
        warn("Briletia", msg);
    }

    public static void warn(String tag, String msg) {
        if (!enabled) return;
        Log.w("" + tag, "" + msg);
    }

    public static void info(String tag ,String msg){
        if(!enabled) return;
        Log.i("" + tag,""+msg);
    }

    public static void error(String tag, String msg) {
        // Passes no throwable; the enabled check happens in the three-argument overload.
        error("" + tag, "" + msg, null);
    }

    public static void error(String tag, String msg, Throwable e) {
        if (!enabled) return;
        Log.e("" + tag, "" + msg, e);
    }

}
