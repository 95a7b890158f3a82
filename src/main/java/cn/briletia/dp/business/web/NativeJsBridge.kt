/*
 * Methods callable from page script: one returns a fixed version name, one exits the process, and
 * two forward loading-closed and location requests as EventBus events for subscribers to handle.
 */
package cn.briletia.dp.business.web

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface
import cn.briletia.common.util.LogUtils
import cn.briletia.dp.business.CodeScannerActivity
import cn.briletia.dp.business.event.LoadingClosedEvent
import cn.briletia.dp.business.event.LocationRequestEvent
import com.tencent.smtt.sdk.WebView
import org.greenrobot.eventbus.EventBus

class NativeJsBridge(private val activity: Activity, webView: WebView) {

    @JavascriptInterface
    fun getVersionName(): String {
        return "1.1.6"
    }

    @JavascriptInterface
    fun close() {
        LogUtils.debug("WebJob", "调用前端close()")
        // This ends the whole process, not just the page or the activity.
        System.exit(0)
    }

    @JavascriptInterface
    fun closeLoading() {
        EventBus.getDefault().post(LoadingClosedEvent())
    }

    @JavascriptInterface
    fun getLocation() {
        EventBus.getDefault().post(LocationRequestEvent())
    }

    @JavascriptInterface
    fun scanQRCode() {
        // The activity held by the bridge starts the scanner with request code 1007, so the result
        // comes back to that activity's onActivityResult under that code.
        activity.startActivityForResult(
            Intent(activity, CodeScannerActivity::class.java),
            1007
        )
    }
}
