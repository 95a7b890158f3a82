/*
 * Decodes Base64 bytes with Android's Base64 using the DEFAULT flags.
 */
package cn.briletia.common.util;

import android.util.Base64;

/**
 * Base64 工具类
 *
 */
public final class Base64Utils {

    public static byte[] base64Decode(final byte[] in) {
        return Base64.decode(in, Base64.DEFAULT);
    }
}
