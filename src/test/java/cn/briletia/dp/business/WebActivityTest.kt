/*
 * Tests the web screen's startup bookkeeping and the JavaScript bridges it registers on its
 * WebView. Each test gets a fresh activity taken through resume. Bridges are fetched from the
 * shadow WebView by name and called directly, and the answer the page would get is read from the
 * last evaluated JavaScript. The tests cover the stored version and device string, local storage
 * in a preferences file, in-memory session storage, the loading view, location with its permission
 * request, and the QR scanner round trip.
 */
package cn.briletia.dp.business

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import cn.briletia.common.Waits
import cn.briletia.common.pref.PrefManager
import cn.briletia.common.pref.PrefUtils
import cn.briletia.common.util.AppUtils
import cn.briletia.common.util.LogUtils
import cn.briletia.dp.AppInitializer
import cn.briletia.dp.business.web.LocalStorageBridge
import cn.briletia.dp.business.web.NativeJsBridge
import cn.briletia.dp.business.web.SessionStorageBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * A property initializer, so the new instance JUnit makes for each test builds a new activity
     * each time.
     */
    private val controller: ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java).setup()
    private val activity = controller.get()
    private val shadowWebView: ShadowWebView = shadowOf(activity.webView.view as android.webkit.WebView)

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        // The log switch outlives the activity, and one test turns it on.
        LogUtils.enabled = false
    }

    /**
     * Casts whatever object is registered under the name; a mismatched T throws
     * ClassCastException.
     */
    private inline fun <reified T> bridge(name: String): T = shadowWebView.getJavascriptInterface(name) as T

    @Test
    fun startStoresVersionAndDeviceAndUpgradesOnlyOnChange() {
        val app = RuntimeEnvironment.getApplication()
        val version = AppUtils.getVersionCode(app)
        assertEquals(116, version)
        assertEquals(version, PrefUtils.getInt2("PREF_KEY_LATEST_VERSION", -1))
        // The device string is awaited because it is stored after start returns; its parts are
        // joined with {#}.
        Waits.until { PrefUtils.getStringOrNull("PREF_KEY_LATEST_DEVICE") != null }
        assertEquals(
            AppUtils.getDeviceId(app) + "{#}" + AppUtils.getDeviceName(app) + "{#}" + AppUtils.getSystemVersion(app),
            PrefUtils.getStringOrNull("PREF_KEY_LATEST_DEVICE")
        )

        LogUtils.enabled = true
        PrefUtils.remove2("PREF_KEY_LATEST_VERSION")
        // With the stored version removed, the first init logs an upgrade from -1 (missing) to 116
        // and stores 116, so the second init finds no change and logs nothing.
        AppInitializer().init(app)
        AppInitializer().init(app)
        val upgrades = ShadowLog.getLogsForTag("AppInitializer").map { it.msg }.filter { it.startsWith("onUpgrade") }
        assertEquals(listOf("onUpgrade: -1 -> 116"), upgrades)
        // The system may list no processes (null): the process is then an unknown one.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        AppInitializer().init(app)
        assertEquals("onUnknownProcess: null", ShadowLog.getLogsForTag("AppInitializer").last().msg)
    }

    @Test
    fun localStorageKeepsValuesInOdysseyPreferences() {
        val storage = bridge<LocalStorageBridge>("WeicheLocalStorage")
        assertTrue(storage.set("token", "abc"))
        assertTrue(storage.set("user", "u1"))
        // A new bridge reads the same value, so the values live in the preferences, not in the
        // bridge instance.
        assertEquals("abc", LocalStorageBridge().get("token", false))
        assertEquals("abc", PrefManager.openPreferences("Odyssey").getString("pre_weiche_local_storagetoken", null))
        // A key registered in the same file without the storage prefix is left out of getKeys.
        PrefManager.register("pref_other", "Odyssey")
        PrefUtils.putString2("pref_other", "x")
        assertEquals(setOf("token", "user"), storage.getKeys().split(",").toSet())
        val file = File(activity.filesDir.parent, "shared_prefs/Odyssey.xml")
        // getSize is the byte length of the preferences XML file, not an entry count.
        assertEquals(file.length(), storage.getSize())
        assertTrue(storage.getSize() > 0)
        // Passing true returns the value and removes it, so the next read gives an empty string.
        assertEquals("abc", storage.get("token", true))
        assertEquals("", storage.get("token", false))
        assertTrue(storage.remove("user"))
        assertEquals("", storage.get("user", false))
        storage.set("a", "1")
        // flush removes every stored key.
        assertTrue(storage.flush())
        assertEquals("", storage.getKeys())
    }

    @Test
    fun sessionStorageKeepsValuesInMemory() {
        val storage = bridge<SessionStorageBridge>("WeicheSessionStorage")
        // Session values are shared across bridge instances, so leftovers are flushed first; here
        // getSize counts entries.
        storage.flush()
        assertTrue(storage.set("a", "1"))
        storage.set("b", "2")
        assertEquals("1", SessionStorageBridge().get("a", false))
        assertEquals(setOf("a", "b"), storage.getKeys().split(",").toSet())
        assertEquals(2, storage.getSize())
        assertEquals("1", storage.get("a", true))
        assertEquals("", storage.get("a", false))
        assertTrue(storage.remove("b"))
        assertEquals(0, storage.getSize())
        storage.set("c", "3")
        assertTrue(storage.flush())
        assertEquals("", storage.getKeys())
    }

    @Test
    fun closeLoadingHidesTheLoadingView() {
        val loading = activity.findViewById<View>(R.id.loading_view)
        assertEquals(View.VISIBLE, loading.visibility)
        // The view hides only after the main looper runs, hence the idle before the check.
        bridge<NativeJsBridge>("WeicheNative").closeLoading()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun getLocationAsksForThePermissionThenAnswersWithTheLastLocation() {
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5 }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)

        bridge<NativeJsBridge>("WeicheNative").getLocation()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 is PERMISSION_GRANTED; the page then gets the last GPS location as latitude, then
        // longitude.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("window.onLocationResult(31.25, 121.5)", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun scanQRCodeStartsTheScannerAndHandsItsResultToThePage() {
        bridge<NativeJsBridge>("WeicheNative").scanQRCode()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CodeScannerActivity::class.java.name, started.intent.component!!.className)
        // The scanner's result must come back under request code 1007.
        assertEquals(1007, started.requestCode)

        val data = Intent().putExtra(CodeScannerActivity.EXTRA_RESULT_CONTENT, "https://a.b/c?d=\"e\"")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals("window.onScanQRCodeResult(\"https://a.b/c?d\\u003d\\\"e\\\"\")", shadowWebView.lastEvaluatedJavascript)
        shadowOf(activity).receiveResult(started.intent, CodeScannerActivity.RESULT_TO_CODE_INPUT, null)
        // A switch to manual input is reported to the page as the number 2001 instead of text.
        assertEquals("window.onScanQRCodeResult(2001)", shadowWebView.lastEvaluatedJavascript)
    }
}
