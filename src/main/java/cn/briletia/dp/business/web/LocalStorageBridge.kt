/*
 * Exposes a persistent key-value store to page script through PrefManager and PrefUtils under the
 * Odyssey name. Every key is stored under the storage name prefix followed by the key. set, get
 * and remove register that full name against Odyssey before using it, and getKeys strips the
 * prefix again. getSize reports the byte size of the Odyssey preferences file, and flush hands the
 * Odyssey name to PrefUtils.clear2.
 */
package cn.briletia.dp.business.web

import android.webkit.JavascriptInterface
import cn.briletia.common.AppGlobals
import cn.briletia.common.pref.PrefManager
import cn.briletia.common.pref.PrefUtils
import cn.briletia.common.util.LogUtils
import cn.briletia.dp.business.util.StringUtils2
import java.io.File

@Suppress("unused")
class LocalStorageBridge {

    @JavascriptInterface
    operator fun set(key: String, value: String): Boolean {
        LogUtils.debug("WebJob", "WeicheLocalStorage.set()")
        val storageName = WebStorageConfig.storageName + key
        PrefManager.register(storageName, "Odyssey")
        return PrefUtils.putString2(storageName, value)
    }

    @JavascriptInterface
    operator fun get(key: String, removeAfterRead: Boolean): String {
        LogUtils.debug("WebJob", "WeicheLocalStorage.get()")
        val storageName = WebStorageConfig.storageName + key
        PrefManager.register(storageName, "Odyssey")
        // A missing key comes back as an empty string, so the page cannot tell a stored empty
        // value from an absent key. With removeAfterRead, the entry is removed after the read.
        val value = PrefUtils.getString2(storageName, "")
        if (removeAfterRead) {
            PrefUtils.remove2(storageName)
        }
        return value
    }

    @JavascriptInterface
    fun remove(key: String): Boolean {
        LogUtils.debug("WebJob", "WeicheLocalStorage.remove()")
        val storageName = WebStorageConfig.storageName + key
        PrefManager.register(storageName, "Odyssey")
        return PrefUtils.remove2(storageName)
    }

    @JavascriptInterface
    fun getKeys(): String {
        LogUtils.debug("WebJob", "WeicheLocalStorage.getKeys()")
        // Lists the keys stored through set, without the storage name, comma-joined; returns ""
        // when there are none.
        val map = PrefManager.openPreferences("Odyssey").all
        if (map == null || map.isEmpty()) {
            return ""
        }
        val prefix = WebStorageConfig.storageName
        // With prefix pre_weiche_local_storage, the stored key pre_weiche_local_storageuser
        // reaches the page as user. Keys without the prefix are skipped.
        val result = StringUtils2.joinSet(map.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet())
        return result ?: ""
    }

    @JavascriptInterface
    fun getSize(): Long {
        LogUtils.debug("WebJob", "WeicheLocalStorage.getSize()")
        try {
            // Builds the standard shared_prefs path next to filesDir. A missing file or any
            // exception yields 0.
            val path = AppGlobals.getContext().filesDir.parent + "/shared_prefs/Odyssey.xml"
            val file = File(path)
            if (file.exists() && file.isFile) {
                return file.length()
            }
        } catch (e: Exception) {
            LogUtils.debug("HiddenWebJobExecutor", e.message)
        }

        return 0
    }

    @JavascriptInterface
    fun flush(): Boolean {
        LogUtils.debug("WebJob", "WeicheLocalStorage.flush()")
        return PrefUtils.clear2("Odyssey")
    }
}
