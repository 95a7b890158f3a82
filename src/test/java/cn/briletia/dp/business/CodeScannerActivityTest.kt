/*
 * Tests the code scanner screen under Robolectric's camera, permission and dialog shadows. Each
 * test gets a back-facing camera 0 and the camera feature, then opens the activity through resume.
 * Private fields are read by reflection: the camera, the decode future, the executor and the sound
 * pool. The scanning test fires the surface callbacks by hand and pushes preview frames through
 * the one-shot callback. The permission tests cover the request, the denial hint, the rationale
 * dialog and the settings page; returning from that page, or a later resume, checks the permission
 * again.
 */
package cn.briletia.dp.business

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.briletia.common.Waits
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CodeScannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, and is called again after ShadowCamera.clearCameraInfo to bring the
     * camera back.
     */
    @Before
    fun addBackCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    }

    private fun open(): ActivityController<CodeScannerActivity> =
        Robolectric.buildActivity(CodeScannerActivity::class.java).setup()

    /**
     * The activity's private camera field; it is null while no camera is open.
     */
    private fun camera(activity: CodeScannerActivity): Camera? = ReflectionHelpers.getField(activity, "mCamera")

    /** The Y plane of a preview frame (NV21: width * height * 3 / 2 bytes), a QR code in it when text is given. */
    private fun frame(width: Int, height: Int, text: String?): ByteArray {
        // 640x480 gives 460,800 bytes: the first 307,200 are the Y plane, all 0xff (white), and
        // the chroma bytes after them stay 0xff too.
        val data = ByteArray(width * height * 3 / 2) { 0xff.toByte() }
        if (text != null) {
            // The matrix spans the whole frame, and each dark module writes a 0 (black) luma byte
            // at y * width + x.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
            for (y in 0 until height) for (x in 0 until width) if (matrix[x, y]) data[y * width + x] = 0
        }
        return data
    }

    @Test
    fun backCancelsAndManualInputAsksForCodeInput() {
        val back = open().get()
        // Back finishes with RESULT_CANCELED and the manual-input button with
        // RESULT_TO_CODE_INPUT; neither needs the camera permission.
        back.findViewById<View>(R.id.back).performClick()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)

        val manual = open().get()
        manual.findViewById<View>(R.id.use_plate_input).performClick()
        assertTrue(manual.isFinishing)
        assertEquals(CodeScannerActivity.RESULT_TO_CODE_INPUT, shadowOf(manual).resultCode)
    }

    @Test
    fun grantedCameraPreviewsAndAFrameWithACodeFinishesWithItsText() {
        // Granted before open, so setup's resume opens the camera at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = open()
        val activity = controller.get()
        val camera = camera(activity)!!
        val shadowCamera = shadowOf(camera)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // The display is rotated 90 degrees, the preview is 640x480 and focus is auto, as the
        // activity sets them.
        assertEquals(90, shadowCamera.displayOrientation)
        val parameters = camera.parameters
        assertEquals(640, parameters.previewSize.width)
        assertEquals(480, parameters.previewSize.height)
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.focusMode)

        // The scanner's SurfaceView is the first child of scanner_frame.
        val surfaceView = activity.findViewById<FrameLayout>(R.id.scanner_frame).getChildAt(0) as SurfaceView
        val fake: ShadowSurfaceView.FakeSurfaceHolder = shadowOf(surfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(false))
        // Forwards every call to the fake holder except getSurface, which returns a Surface backed
        // by a SurfaceTexture.
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        // The callbacks are fired by hand in the platform's order: created, then changed to the
        // preview size.
        fake.callbacks.forEach { it.surfaceCreated(holder) }
        fake.callbacks.forEach { it.surfaceChanged(holder, 0, 640, 480) }
        // The camera must preview into the wrapper holder itself and must have asked for auto
        // focus.
        assertEquals(holder, shadowCamera.previewDisplay)
        assertTrue(shadowCamera.isPreviewing)
        assertTrue(shadowCamera.hasRequestedAutoFocus())

        // A real camera hands a one-shot callback one frame and then forgets it.
        shadowCamera.invokePreviewCallback(frame(640, 480, null))
        camera.setOneShotPreviewCallback(null)
        // Waits for the background decode of the blank frame, then runs whatever it posted to the
        // main thread; with no code found, the activity keeps scanning.
        Waits.until { ReflectionHelpers.getField<java.util.concurrent.Future<*>>(activity, "mDecodeFuture").isDone }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        shadowCamera.invokePreviewCallback(frame(640, 480, "VIN:LSVAU2180N2183294"))
        // Decoding runs away from the main thread, so the finish has to be awaited.
        Waits.until { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("VIN:LSVAU2180N2183294", shadowOf(activity).resultIntent.getStringExtra(CodeScannerActivity.EXTRA_RESULT_CONTENT))
        // A successful scan plays the buzz sound through the activity's SoundPool.
        assertTrue(shadowOf(ReflectionHelpers.getField<android.media.SoundPool>(activity, "mSoundPool")).wasResourcePlayed(R.raw.scan_sound_buzz))
        // The decoding thread ends with the screen.
        controller.pause().stop().destroy()
        // isTerminated turns true only after shutdown, once running tasks have finished.
        Waits.until { ReflectionHelpers.getField<java.util.concurrent.ExecutorService>(activity, "mExecutor").isTerminated }
    }

    @Test
    fun pauseReleasesTheCameraAndResumeOpensItAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = open()
        val first = camera(controller.get())!!
        controller.pause()
        // Runs the main-looper tasks due within 10 ms before the release is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(shadowOf(first).isReleased)
        assertNull(camera(controller.get()))
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        val second = camera(controller.get())
        assertNotNull(second)
        // Resume must open a new camera rather than reuse the released one.
        assertNotSame(first, second)
        assertFalse(shadowOf(second).isReleased)
    }

    /**
     * Pauses, runs the tasks due within 10 ms, then resumes and drains the main looper, as a user
     * leaving and coming back would.
     */
    private fun pauseAndResume(controller: ActivityController<CodeScannerActivity>) {
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCameraThatCannotBeOpenedIsTriedAgainOnResume() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With no camera listed, opening fails and the field stays null; the screen must not give
        // up, because the next resume opens the restored camera.
        ShadowCamera.clearCameraInfo()
        val controller = open()
        assertNull(camera(controller.get()))
        addBackCamera()
        pauseAndResume(controller)
        assertNotNull(camera(controller.get()))
    }

    @Test
    fun deniedCameraShowsTheHint() {
        // Without a grant, opening the screen asks for CAMERA and opens no camera.
        val activity = open().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        assertNull(camera(activity))
        // A permitted rationale means the denial was not permanent, so the hint layout shows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_permission_hint).visibility)
    }

    private fun dialogRows(): List<String> {
        // Collects the text of each row in the latest dialog's permission list.
        val container = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.permission_introduce_container)
        return (0 until container.childCount).map {
            container.getChildAt(it).findViewById<TextView>(R.id.tv_permission_introduce).text.toString()
        }
    }

    @Test
    fun rationaleDialogShowsTheCameraRowAndItsButtonRequestsThePermission() {
        // When a rationale is due, the activity shows its dialog before asking: no request is made
        // until the positive button is pressed, and pressing it also closes the dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = open().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("相机"), dialogRows())
        dialog.findViewById<Button>(R.id.dialog_positive).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun neverAskAgainOpensTheSettingsPageAndComingBackChecksAgain() {
        val activity = open().get()
        val request = shadowOf(activity).lastRequestedPermission
        // A denial while no rationale is due (the shadow's default) leads to a dialog whose button
        // opens the app's details settings with request code 2.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_positive).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:cn.briletia.dp", settings.intent.dataString)
        assertEquals(2, settings.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Coming back from settings checks again whatever the result code; with the permission
        // granted in the meantime, the camera opens and the hint hides.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertNotNull(camera(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_permission_hint).visibility)
    }

    @Test
    fun afterTheSettingsDialogIsCancelledResumeChecksAgain() {
        val controller = open()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Cancelling the settings dialog leaves the hint up, and the next resume checks again.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_permission_hint).visibility)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        pauseAndResume(controller)
        assertNotNull(camera(activity))
    }
}
