/*
 * Drives CameraManager's static helpers through Robolectric's shadow camera. Most cases open a
 * registered back camera, override raw keys on its Camera.Parameters, call one helper and read
 * back what it set or returned. The framing-rect cases fix the screen size through mdpi
 * qualifiers, so dp equals px in the expected numbers. The last case reads ShadowCamera's last
 * opened id.
 */
package cn.briletia.dp.business.util

import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraManagerTest {

    private fun info(facing: Int) = Camera.CameraInfo().apply { this.facing = facing }

    /**
     * Registers id 0 as back-facing on every call. The pairs are set after opening, so they
     * replace the shadow's defaults.
     */
    private fun parameters(vararg values: Pair<String, String>): Camera.Parameters {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK))
        val parameters = Camera.open(0).parameters
        values.forEach { (key, value) -> parameters.set(key, value) }
        return parameters
    }

    /**
     * The current size 176x144 is what comes back when no listed size qualifies. A null list
     * removes the supported-sizes key entirely.
     */
    private fun best(sizes: String?, screenX: Int, screenY: Int): Point {
        val parameters = parameters("preview-size" to "176x144")
        if (sizes == null) parameters.remove("preview-size-values") else parameters.set("preview-size-values", sizes)
        return CameraManager.findBestPreviewSize(parameters, Point(screenX, screenY))
    }

    @Test
    fun findBestPreviewSizeRules() {
        // An exact match wins over a larger size of the same ratio; a portrait size matches flipped.
        assertEquals(Point(1920, 1080), best("2560x1440,1920x1080,1280x720", 1920, 1080))
        // 1080x1920 is compared with its sides swapped, so it exactly matches the 1920x1080 screen
        // and beats 2560x1440, yet it comes back in portrait order.
        assertEquals(Point(1080, 1920), best("2560x1440,1080x1920", 1920, 1080))
        // Sizes too far from the screen's ratio, or under 480x320, are dropped; the largest left wins.
        assertEquals(Point(1280, 720), best("1600x1200,640x360,1280x720,320x180", 1920, 1080))
        // Nothing left, or no list at all: the current size.
        assertEquals(Point(176, 144), best("1600x1200,320x180", 1920, 1080))
        assertEquals(Point(176, 144), best(null, 1920, 1080))
    }

    @Test
    fun setFocusModeChoices() {
        fun mode(supported: String, autoFocus: Boolean, disableContinuous: Boolean, disableMacro: Boolean): String {
            val parameters = parameters("focus-mode-values" to supported, "focus-mode" to "fixed")
            CameraManager.setFocusMode(parameters, autoFocus, disableContinuous, disableMacro)
            return parameters.focusMode
        }
        // Every case starts from "fixed". continuous-picture beats continuous-video, which beats
        // auto. Disabling continuous skips both continuous modes, and without auto, macro is taken
        // before edof.
        assertEquals("continuous-picture", mode("auto,continuous-video,continuous-picture", true, false, false))
        assertEquals("continuous-video", mode("auto,continuous-video", true, false, false))
        assertEquals("auto", mode("auto,continuous-picture", true, true, false))
        assertEquals("macro", mode("macro,edof", true, true, false))
        assertEquals("edof", mode("edof", false, false, false))
        // Only macro is listed and both macro and continuous are disabled, so nothing fits and
        // "fixed" stays.
        assertEquals("fixed", mode("macro", true, true, true))
    }

    @Test
    fun setBarcodeSceneModeOnlyWhereSupported() {
        val supported = parameters("scene-mode-values" to "auto,barcode", "scene-mode" to "auto")
        CameraManager.setBarcodeSceneMode(supported)
        assertEquals("barcode", supported.sceneMode)
        val unsupported = parameters("scene-mode-values" to "auto", "scene-mode" to "auto")
        CameraManager.setBarcodeSceneMode(unsupported)
        assertEquals("auto", unsupported.sceneMode)
    }

    @Test
    fun setZoomRatioTakesTheClosestIndex() {
        // Ratios are in hundredths, so 2.5 is sought as 250. The distances to 100,150,200,240,300
        // are 150,100,50,10,50, giving index 3. For 1.75, 150 and 200 tie at 25 away and the lower
        // index 1 wins.
        fun zoom(supported: String, max: String, ratios: String, ratio: Double): Int {
            val parameters = parameters("zoom-supported" to supported, "max-zoom" to max, "zoom-ratios" to ratios, "zoom" to "0")
            CameraManager.setZoomRatio(parameters, ratio)
            return parameters.zoom
        }
        assertEquals(3, zoom("true", "4", "100,150,200,240,300", 2.5))
        assertEquals(2, zoom("true", "3", "100,150,200,250", 2.0))
        assertEquals(1, zoom("true", "2", "100,150,200", 1.75))
        // A ratio list that doesn't match max-zoom, or no zoom at all, leaves it alone.
        assertEquals(0, zoom("true", "5", "100,150,200,250", 2.5))
        assertEquals(0, zoom("false", "3", "100,150,200,250", 2.5))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    fun getFramingRectClampsToTheMinimum() {
        // Five-eighths of 320 is 200, under the 240 minimum, so a 240 square is centred:
        // (320-240)/2 = 40 and (470-240)/2 = 115.
        assertEquals(Rect(40, 115, 280, 355), CameraManager.getFramingRect(RuntimeEnvironment.getApplication()))
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    fun getFramingRectTakesFiveEighthsOfTheWidth() {
        // Five-eighths of 1080 is 675. The offsets round down: (1080-675)/2 = 202 and (1920-675)/2
        // = 622.
        assertEquals(Rect(202, 622, 877, 1297), CameraManager.getFramingRect(RuntimeEnvironment.getApplication()))
    }

    @Test
    @Config(qualifiers = "w2400dp-h3200dp-mdpi")
    fun getFramingRectClampsToTheMaximum() {
        // Five-eighths of 2400 is 1500, over the 1200 maximum, so (2400-1200)/2 = 600 and
        // (3200-1200)/2 = 1000.
        assertEquals(Rect(600, 1000, 1800, 2200), CameraManager.getFramingRect(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun openCameraByIdChoosesTheBackCamera() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT))
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_BACK))
        // The front camera at id 0 is passed over for the first back-facing one, id 1.
        CameraManager.openCamera()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        CameraManager.openCameraById(0)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        CameraManager.openCameraById(5)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT))
        CameraManager.openCameraById(-1)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        ShadowCamera.clearCameraInfo()
        // With no camera infos registered, openCamera returns null.
        assertNull(CameraManager.openCamera())
    }
}
