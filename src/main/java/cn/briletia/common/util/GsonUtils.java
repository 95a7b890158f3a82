/*
 * Turns objects into JSON with one shared Gson instance. The instance is created on first use
 * under a class lock with a double null check.
 */
package cn.briletia.common.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static Gson gson = null;
    private static void initGson() {
        if (gson == null) {
            synchronized (GsonUtils.class) {
                if (gson == null)
                    gson = new Gson();
            }
        }
    }

    public static String toJson(Object object) {
        initGson();
        return gson.toJson(object);
    }
}
