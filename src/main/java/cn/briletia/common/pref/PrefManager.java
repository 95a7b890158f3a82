/*
 * Maps each preference key to the SharedPreferences file that stores it, so callers open the right
 * file from the key alone. Keys are registered first through register or registerKey;
 * getPreferences then looks the file name up, and openPreferences opens a file by name in
 * MODE_PRIVATE, using the package-derived default when given null. listPreferenceNames reads the
 * app's shared_prefs directory.
 */
package cn.briletia.common.pref;

import android.content.Context;
import android.content.SharedPreferences;

import cn.briletia.common.AppGlobals;
import cn.briletia.common.util.LogUtils;
import cn.briletia.common.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理SharedPreference的创建和命名。
 * 所有的SharedPreference Name和Key都要在调用之前先注册。
 */
public final class PrefManager {

  private static final Map<String, String> registeredKeys = new ConcurrentHashMap<String, String>();

  private static String defaultName;

  /**
   * A blank file name means the default file, and names are trimmed, so " a " and "a" register the
   * same. Registering a key again to the same file does nothing; to a different file it throws.
   * Returns prefName unchanged.
   */
  public static String register(String prefName, String key) {
    if (!isValidKey(prefName)) {
      throw new IllegalArgumentException("Pref key is illegal.");
    }

    if (StringUtils.isBlank(key)) {
      key = getDefaultName();
    }

    key = key.trim();

    String existing = registeredKeys.get(prefName);
    if (existing == null) {
      registeredKeys.put(prefName, key);
    } else if (!existing.equals(key)) {
      throw new IllegalStateException(prefName + "已经在SharedPreferences：" + existing
          + "注册过了， 不能再注册到SharedPreferences：" + key);
    }

    return prefName;
  }

  private static String getDefaultName() {
    if (defaultName == null) {
      defaultName = AppGlobals.getContext().getPackageName() + "_preferences";
    }

    return defaultName;
  }

  /**
   * An unregistered key throws only when LogUtils.enabled; otherwise the lookup yields null and
   * the default file is opened.
   */
  public static SharedPreferences getPreferences(String prefName) {
    String preferencesName = registeredKeys.get(prefName);
    if (preferencesName == null && LogUtils.enabled) {
      throw new IllegalStateException("Register preference key [" + prefName + "] before use.");
    }
    return openPreferences(preferencesName);
  }

  public static String registerKey(String prefName) {
    return register(prefName, null);
  }

  public static SharedPreferences openPreferences(String key) {
    if (key == null) {
      key = getDefaultName();
    }

    return AppGlobals.getContext().getSharedPreferences(key, Context.MODE_PRIVATE);
  }

  private static boolean isValidKey(String key) {
    return StringUtils.isNotBlank(key);
  }

  private static File prefsDir;
  public static List<String> listPreferenceNames() {
    // Cached after first use and placed beside the files dir. A null from listFiles, as for a
    // missing directory, comes back as null rather than an empty list.
    if (prefsDir == null) {
      prefsDir = new File(AppGlobals.getContext().getFilesDir().getParentFile(), "shared_prefs");
    }
    File[] prefsFiles = prefsDir.listFiles();
    if (prefsFiles == null) {
      return null;
    }

    List<String> names = new ArrayList<>();
    for (File pref : prefsFiles) {
      String name = pref.getName();
      String suffix = ".xml";
      // Only .xml files count, backups such as "app_prefs.xml.bak" do not; "app_prefs.xml" gives
      // "app_prefs".
      if (!name.endsWith(suffix)) {
        continue;
      }
      names.add(name.substring(0, name.length() - suffix.length()));
    }

    return names;
  }
}
