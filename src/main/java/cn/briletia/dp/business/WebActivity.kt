/*
 * onCreate builds the WebView in code, adds the bridges, registers for events and loads the page
 * URL. Events that arrive on the main thread drive the rest. LoadingClosedEvent hides the loading
 * overlay. LocationRequestEvent reads the last known fix once the location permission is held,
 * asking for the permission first when it is not. Scanner results come in through
 * onActivityResult, and callPage sends every answer to the page.
 */
package cn.briletia.dp.business

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.briletia.common.util.GsonUtils
import cn.briletia.dp.business.event.LoadingClosedEvent
import cn.briletia.dp.business.event.LocationRequestEvent
import cn.briletia.dp.business.web.LocalStorageBridge
import cn.briletia.dp.business.web.NativeJsBridge
import cn.briletia.dp.business.web.SessionStorageBridge
import com.tencent.smtt.sdk.WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher: hosts the web page and the JavaScript bridges it calls. The page is answered
 * through window.onLocationResult(latitude, longitude) and window.onScanQRCodeResult(result).
 */
class WebActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. javascriptInterfaces reads it, so that map must not be touched before
     * onCreate.
     */
    lateinit var webView: WebView
    private lateinit var loadingView: View

    /**
     * Every bridge under the JavaScript name that the page calls it by.
     */
    val javascriptInterfaces: Map<String, Any> by lazy {
        mapOf(
            "WeicheNative" to NativeJsBridge(this, webView),
            "WeicheLocalStorage" to LocalStorageBridge(),
            "WeicheSessionStorage" to SessionStorageBridge()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        loadingView = findViewById(R.id.loading_view)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The bridges are added before loadUrl so that the page loaded next can see them.
        javascriptInterfaces.forEach { (name, bridge) -> webView.addJavascriptInterface(bridge, name) }
        findViewById<FrameLayout>(R.id.web_container).addView(webView)
        // Registered before the page loads so its first events are not missed; unregistered in
        // onDestroy.
        EventBus.getDefault().register(this)
        webView.loadUrl(getString(R.string.web_page_url))
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadingClosed(event: LoadingClosedEvent) {
        loadingView.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationRequest(event: LocationRequestEvent) {
        // With the permission already granted, the page is answered at once; otherwise the answer
        // waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            answerLocation()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or a cancelled request with empty results, leaves the page with no location
        // callback.
        if (requestCode == REQUEST_LOCATION && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            answerLocation()
        }
    }

    /**
     * The device's last known location, GPS first; null arguments when there is none.
     */
    private fun answerLocation() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried first, and the network provider only when GPS has no fix; a
        // SecurityException also yields null.
        val location = try {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
        // Kotlin prints null as null, so no fix gives window.onLocationResult(null, null), while a
        // fix at 30.5, 114.3 gives window.onLocationResult(30.5, 114.3).
        callPage("onLocationResult(${location?.latitude}, ${location?.longitude})")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // NativeJsBridge.scanQRCode starts the scanner with request code 1007.
        if (requestCode == 1007) {
            // On success the scanned text goes through GsonUtils.toJson; any other outcome passes
            // the bare result code, e.g. RESULT_CANCELED gives onScanQRCodeResult(0).
            val result = if (resultCode == Activity.RESULT_OK) {
                GsonUtils.toJson(data?.getStringExtra(CodeScannerActivity.EXTRA_RESULT_CONTENT))
            } else {
                resultCode.toString()
            }
            callPage("onScanQRCodeResult($result)")
        }
    }

    private fun callPage(script: String) {
        // WebView must be driven from the main thread, and every caller here runs there; the
        // script's return value is ignored.
        webView.evaluateJavascript("window.$script", null)
    }

    companion object {
        private const val REQUEST_LOCATION = 1008
    }
}
