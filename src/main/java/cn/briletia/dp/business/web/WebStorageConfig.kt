/*
 * Holds the key prefix used by the local storage bridge and the process-wide map that backs the
 * session storage bridge.
 */
package cn.briletia.dp.business.web

import android.util.ArrayMap
import cn.briletia.common.pref.PrefManager

object WebStorageConfig {
    private const val LOCAL_STORAGE_NAME = "pre_weiche_local_storage"
    private val sessionStorage = ArrayMap<String, String>()

    val storageName: String
        get() = LOCAL_STORAGE_NAME

    /**
     * Runs once on first access to the object and registers the bare prefix against Odyssey.
     */
    init {
        PrefManager.register(LOCAL_STORAGE_NAME, "Odyssey")
    }

    fun getSessionStorage(): ArrayMap<String, String> {
        return sessionStorage
    }
}
