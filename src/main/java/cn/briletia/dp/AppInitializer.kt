/*
 * Overrides the base initializer's hooks for a version upgrade, a non-main process, an
 * unrecognized process and a changed device, logging each under TAG with its arguments and doing
 * nothing else.
 */
package cn.briletia.dp

import cn.briletia.common.BaseAppInitializer
import cn.briletia.common.util.LogUtils

/**
 * The app's own initialization steps; the base class decides which of them runs.
 */
class AppInitializer : BaseAppInitializer() {
    override fun onUpgrade(oldVerCode: Int, curVerCode: Int) {
        LogUtils.info(TAG, "onUpgrade: $oldVerCode -> $curVerCode")
    }

    /**
     * processName is nullable and prints as "null" in the log when absent.
     */
    override fun onNonMainProcess(processName: String?) {
        LogUtils.info(TAG, "onNonMainProcess: $processName")
    }

    override fun onUnknownProcess(processName: String?) {
        LogUtils.info(TAG, "onUnknownProcess: $processName")
    }

    override fun onDeviceChanged() {
        LogUtils.info(TAG, "onDeviceChanged")
    }

    companion object {
        private const val TAG = "AppInitializer"
    }
}
