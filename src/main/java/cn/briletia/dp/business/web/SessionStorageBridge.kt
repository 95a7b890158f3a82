/*
 * Gives page script the same set, get, remove, getKeys, getSize and flush calls as
 * LocalStorageBridge, backed by the single in-memory map in WebStorageConfig. Every instance
 * therefore shares the entries, and the entries are lost when the process ends. Keys are stored as
 * given, with no prefix.
 */
package cn.briletia.dp.business.web

import android.webkit.JavascriptInterface
import cn.briletia.common.util.LogUtils
import cn.briletia.dp.business.util.StringUtils2

@Suppress("unused")
class SessionStorageBridge {

    @JavascriptInterface
    operator fun set(key: String, value: String): Boolean {
        LogUtils.debug("WebJob", "WeicheSessionStorage.set()")
        WebStorageConfig.getSessionStorage()[key] = value
        return true
    }

    @JavascriptInterface
    operator fun get(key: String, removeAfterRead: Boolean): String {
        LogUtils.debug("WebJob", "WeicheSessionStorage.get()")
        val value: String?
        if (removeAfterRead) {
            // remove both deletes and returns the entry, so the read and the removal happen in one
            // call. A missing key gives an empty string either way.
            value = WebStorageConfig.getSessionStorage().remove(key)
        } else {
            value = WebStorageConfig.getSessionStorage()[key]
        }
        return value ?: ""
    }

    @JavascriptInterface
    fun remove(key: String): Boolean {
        LogUtils.debug("WebJob", "WeicheSessionStorage.remove()")
        WebStorageConfig.getSessionStorage().remove(key)
        return true
    }

    @JavascriptInterface
    fun getKeys(): String {
        LogUtils.debug("WebJob", "WeicheSessionStorage.getKeys()")
        val result = StringUtils2.joinSet(WebStorageConfig.getSessionStorage().keys)
        return result ?: ""
    }

    @JavascriptInterface
    fun getSize(): Int {
        LogUtils.debug("WebJob", "WeicheSessionStorage.getSize()")
        // This is a count of entries, whereas LocalStorageBridge.getSize reports bytes.
        return WebStorageConfig.getSessionStorage().size
    }

    @JavascriptInterface
    fun flush(): Boolean {
        LogUtils.debug("WebJob", "WeicheSessionStorage.flush()")
        WebStorageConfig.getSessionStorage().clear()
        return true
    }
}
