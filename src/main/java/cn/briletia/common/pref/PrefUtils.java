/*
 * Reads and writes single preference values, each in the file PrefManager registered for its key,
 * so every key must be registered first. Strings read back pass through PrefDecoder, which expands
 * values stored in compressed form.
 */
package cn.briletia.common.pref;

import cn.briletia.common.net.NetUtil;
import cn.briletia.common.util.Base64Utils;

import java.io.IOException;

public class PrefUtils {

  public static boolean putString2(String key, String value) {
    return PrefManager.getPreferences(key).edit().putString(key, value).commit();
  }

  public static String getStringOrNull(String key) {
    return getString2(key, null);
  }

  @SuppressWarnings("ConstantConditions")
  public static String getString2(String key, String defValue) {
    return PrefDecoder.decode(PrefManager.getPreferences(key).getString(key, defValue));
  }

  public static boolean remove2(String key) {
    return PrefManager.getPreferences(key).edit().remove(key).commit();
  }

  public static int getInt2(String key, int defValue) {
    return PrefManager.getPreferences(key).getInt(key, defValue);
  }

  public static void putInt2(String key, int value) {
    PrefManager.getPreferences(key).edit().putInt(key, value).apply();
  }

  /**
   * Unlike the others, takes a file name rather than a key and empties that whole file; null means
   * the default file.
   */
  public static boolean clear2(String key) {
    return PrefManager.openPreferences(key).edit().clear().commit();
  }

  private static class PrefDecoder {
    private static String decode(String value) {
      return decompress(value);
    }

    /**
     * Values starting with the 17-character marker are base64-decoded after it, gunzipped and read
     * with the platform charset; a read failure gives null, and other values return as stored.
     */
    private static String decompress(String value) {
      if (value == null) {
        return null;
      }

      if (!value.startsWith("@compress_prefix@")) {
        return value;
      }

      try {
        byte[] raw = Base64Utils.base64Decode(value.substring(17).getBytes());
        return new String(NetUtil.gunzip(raw));
      } catch (IOException ignored) {
        return null;
      }
    }
  }

}
