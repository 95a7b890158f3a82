/*
 * Static store for the application Context and a main-looper Handler. Only this package can set
 * them, and both getters return null until they are set, which BaseAppInitializer.init does first.
 */
package cn.briletia.common;

import android.content.Context;
import android.os.Handler;

/**
 * 应用全局变量
 */
public class AppGlobals {
    private static Context context;
    private static Handler mainHandler;

    public static Context getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    static void setContext(Context context) {
        AppGlobals.context = context;
    }

    static void setMainHandler(Handler mainHandler) {
        AppGlobals.mainHandler = mainHandler;
    }
}
