/*
 * Reads display metrics through the WindowManager service of a Context and reports density and
 * screen size. When the metrics cannot be read, fixed fallback values are returned instead.
 * Density is cached in a static field after the first successful read.
 */
package cn.briletia.common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 显示工具类，包含通用的显示工具函数
 *
 */
public class DisplayUtils {

    /**
     * -1 means the density has not been read yet; once a positive value is stored, later calls
     * return it directly.
     */
    private static float density = -1f;

    public static float getDensity(Context context) {
        if (density > 0f) {
            return density;
        }
        DisplayMetrics dm = getDisplayMetrics(context);
        if (dm != null) {
            density = dm.density;
        }
        // When no metrics could be read, 1.5 is returned but not cached, so the next call tries
        // again.
        return density < 0f ? 1.5f : density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Any failure, such as a null context or one without a window service, is swallowed and
        // returned as null; the callers then use their fallback values.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            return dm;
        } catch (Exception e) {
        }
        return null;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm != null ? new Point(dm.widthPixels, dm.heightPixels) : new Point(480, 800);
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm != null ? dm.heightPixels : 801;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = getDisplayMetrics(context);
        return outMetrics != null ? outMetrics.widthPixels : 481;
    }
}
