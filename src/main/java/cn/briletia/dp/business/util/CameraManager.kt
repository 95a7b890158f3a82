/*
 * Opens a device camera, tunes its Camera.Parameters for barcode scanning and computes the square
 * on-screen scan frame. Callers open a camera with openCamera or openCameraById, then pass its
 * parameters to setFocusMode, setBarcodeSceneMode, setZoomRatio and findBestPreviewSize. These
 * methods only change or read the parameters object they are given, so applying the result to the
 * camera is left to the caller. The setters pick the first supported value from a preference list
 * through findSupportedValue and leave the parameters unchanged when nothing fits. The object
 * keeps no state between calls.
 */
package cn.briletia.dp.business.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import cn.briletia.common.util.DisplayUtils
import java.util.Collections

/**
 * Helpers for opening the camera and configuring its parameters for barcode scanning.
 */
object CameraManager {

    /**
     * Returns the index into zoomRatios whose entry is nearest zoom, with entries held as
     * percentages: zoom 2.0 gives target 200, and ratios [100, 150, 210, 300] give index 2. A
     * missing or empty list, or one whose length is not maxZoom + 1, gives null because the index
     * would not be a valid zoom step. On a tie the lower index wins, since only a strictly smaller
     * difference replaces the best.
     */
    private fun findClosestZoomIndex(parameters: Camera.Parameters, zoom: Double): Int? {
        val ratios = parameters.zoomRatios ?: return null
        if (ratios.isEmpty() || ratios.size != parameters.maxZoom + 1) return null
        val target = 100.0 * zoom
        var minDiff = Double.MAX_VALUE
        var closestIndex = 0
        for (i in 0 until ratios.size) {
            val diff = Math.abs(ratios[i].toDouble() - target)
            if (diff < minDiff) {
                minDiff = diff
                closestIndex = i
            }
        }
        return closestIndex
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the
     * barcode.
     * 创建扫码框
     * @param context The context to use for screen dimensions.
     * @return The rectangle to draw on screen in window coordinates.
     */
    fun getFramingRect(context: Context): Rect {
        val screenSize = DisplayUtils.getScreenSize(context)
        var scanFrameSize = clampFrameSize(screenSize.x, 240, 1200)
        // Both the side and the offsets come from the screen size, and the side depends only on
        // the width: a 1080 x 1920 screen gives side 675, left (1080 - 675) / 2 = 202 and top
        // (1920 - 675) / 2 = 622, so the result is Rect(202, 622, 877, 1297).
        val leftOffset = (screenSize.x - scanFrameSize) / 2
        val topOffset = (screenSize.y - scanFrameSize) / 2
        return Rect(
            leftOffset,
            topOffset,
            leftOffset + scanFrameSize,
            topOffset + scanFrameSize
        )
    }

    /**
     * Returns 5/8 of the screen width, clamped to [minSize, maxSize]: width 1080 gives 675, width
     * 2400 gives 1200 and width 300 gives 240.
     */
    private fun clampFrameSize(screenWidth: Int, minSize: Int, maxSize: Int): Int {
        val frameSize = screenWidth * 5 / 8
        return if (frameSize < minSize) {
            minSize
        } else if (frameSize > maxSize) {
            maxSize
        } else {
            frameSize
        }
    }

    fun openCamera(): Camera? {
        return openCameraById(-1)
    }

    /**
     * use Camera.open() if sdk version < 9
     */
    @SuppressLint("NewApi")
    fun openCameraById(cameraId: Int): Camera? {
        // Cameras cannot be enumerated below API 9, so the default camera is opened and cameraId
        // is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return Camera.open()
        }
        val numberOfCameras = Camera.getNumberOfCameras()
        if (numberOfCameras == 0) {
            return null
        }
        // A negative id asks for the first back-facing camera. A non-negative id is used as given.
        var index = cameraId
        if (index < 0) {
            // without a back-facing camera the index runs past the end and camera 0 is opened
            index = numberOfCameras
            for (i in 0 until numberOfCameras) {
                val cameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    index = i
                    break
                }
            }
        }
        // Any index that is out of range opens camera 0. This includes an explicit id that is too
        // large.
        return if (index < numberOfCameras) {
            Camera.open(index)
        } else Camera.open(0)
    }

    /**
     * With autoFocus, the order tried is continuous picture, then continuous video, then auto,
     * narrowed to auto alone when either disable flag is set. If that finds nothing, or autoFocus
     * is false, and macro is allowed, macro and then EDOF are tried. Example: autoFocus true,
     * disableContinuous true, on a device that lists only fixed and macro: auto is not found, so
     * macro is chosen. The mode is written only when it differs from the current one.
     */
    fun setFocusMode(parameters: Camera.Parameters, autoFocus: Boolean,
                     disableContinuous: Boolean, disableMacro: Boolean) {
        val supportedFocusModes = parameters.supportedFocusModes
        var focusMode: String? = null
        if (autoFocus) {
            if (disableMacro || disableContinuous) {
                focusMode = findSupportedValue("focus mode",
                        supportedFocusModes,
                        Camera.Parameters.FOCUS_MODE_AUTO)
            } else {
                focusMode = findSupportedValue("focus mode",
                        supportedFocusModes,
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                        Camera.Parameters.FOCUS_MODE_AUTO)
            }
        }
        // Maybe selected auto-focus but not available, so fall through here:
        if (!disableMacro && focusMode == null) {
            focusMode = findSupportedValue("focus mode",
                    supportedFocusModes,
                    Camera.Parameters.FOCUS_MODE_MACRO,
                    Camera.Parameters.FOCUS_MODE_EDOF)
        }
        if (focusMode != null) {
            if (focusMode != parameters.focusMode) {
                parameters.focusMode = focusMode
            }
        }
    }

    /**
     * The barcode scene is set only when the device lists it. Otherwise the current scene mode
     * stays as it is.
     */
    fun setBarcodeSceneMode(parameters: Camera.Parameters) {
        if (Camera.Parameters.SCENE_MODE_BARCODE == parameters.sceneMode) {
            return
        }
        val sceneMode = findSupportedValue("scene mode",
                parameters.supportedSceneModes,
                Camera.Parameters.SCENE_MODE_BARCODE)
        if (sceneMode != null) {
            parameters.sceneMode = sceneMode
        }
    }

    /**
     * Moves the zoom to the supported step nearest ratio, taken as a multiplier (2.0 aims at the
     * 200 entry). Nothing changes when zoom is unsupported or the ratio table is unusable.
     */
    fun setZoomRatio(parameters: Camera.Parameters, ratio: Double) {
        if (!parameters.isZoomSupported) {
            return
        }
        val index = findClosestZoomIndex(parameters, ratio) ?: return
        val currentZoom = parameters.zoom
        if (currentZoom != index) {
            parameters.zoom = index
        }
    }

    /**
     * Picks the preview size that best matches the screen resolution.
     *
     * @param screenResolution The screen resolution
     * @return The resolution in x and y
     */
    fun findBestPreviewSize(parameters: Camera.Parameters, screenResolution: Point): Point {
        val supportedPreviewSizes = parameters.supportedPreviewSizes
        // A device that reports no supported list keeps its current preview size.
        if (supportedPreviewSizes == null) {
            val previewSize = parameters.previewSize
            return Point(previewSize.width, previewSize.height)
        }
        // 计算相机在预览界面所支持的分辨率大小
        val supportedPreviewResolutions = ArrayList(supportedPreviewSizes)
        // Sizes are sorted largest area first, so after filtering, the head of the list is the
        // largest surviving size.
        Collections.sort(supportedPreviewResolutions, ResolutionComparator.BY_AREA)
        val screenAspectRatio = screenResolution.x.toDouble() / screenResolution.y.toDouble()
        val it = supportedPreviewResolutions.iterator()
        while (it.hasNext()) {
            val supportedPreviewResolution = it.next()
            val realWidth = supportedPreviewResolution.width
            val realHeight = supportedPreviewResolution.height
            if (realWidth * realHeight < 153600) { // 小于 480 x 320的也去除
                it.remove()
                continue
            }
            // Each candidate is compared in landscape form, so a 720 x 1280 size matches a 1280 x
            // 720 screen exactly. An exact match is returned in its original orientation.
            val isCandidatePortrait = realWidth < realHeight
            val maybeFlippedWidth = if (isCandidatePortrait) realHeight else realWidth
            val maybeFlippedHeight = if (isCandidatePortrait) realWidth else realHeight
            // 在这里的相比较是，比较相机内部支持的分辨率与设置宽度后，同样调节高度后的分辨率
            if (maybeFlippedWidth == screenResolution.x && maybeFlippedHeight == screenResolution.y) {
                return Point(realWidth, realHeight)
            }
            // Example: for a 1920 x 1080 screen (ratio 1.778), 1280 x 960 (ratio 1.333, distortion
            // 0.444) is dropped and 1280 x 720 (distortion 0) is kept.
            val aspectRatio = maybeFlippedWidth.toDouble() / maybeFlippedHeight.toDouble()
            val distortion = Math.abs(aspectRatio - screenAspectRatio)
            if (distortion > 0.15) {    // 去除差距大于0.15的尺寸
                it.remove()
                continue
            }
        }

        // If no exact match, use largest preview size.
        if (!supportedPreviewResolutions.isEmpty()) {
            val largestPreview = supportedPreviewResolutions[0]
            return Point(largestPreview.width, largestPreview.height)
        }

        // If there is nothing at all suitable, return current preview size
        val defaultPreview = parameters.previewSize
        return Point(defaultPreview.width, defaultPreview.height)
    }

    /**
     * Returns the first desired value, in argument order, that the supported list contains, so the
     * argument order sets the preference. Returns null when the list is null or nothing matches.
     */
    private fun findSupportedValue(
            name: String, supportedValues: Collection<String>?,
            vararg desiredValues: String): String? {
        if (supportedValues != null) {
            for (desiredValue in desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    return desiredValue
                }
            }
        }
        return null
    }

    /**
     * Orders sizes by pixel area, larger first, so sorting with it puts the biggest size at index
     * 0. Equal areas compare as 0 and keep their relative order, because Collections.sort is
     * stable.
     */
    internal class ResolutionComparator : Comparator<Camera.Size> {
        override fun compare(
            a: Camera.Size,
            b: Camera.Size
        ): Int {
            val aPixels = a.height * a.width
            val bPixels = b.height * b.width
            if (bPixels < aPixels) {
                return -1
            }
            return if (bPixels > aPixels) {
                1
            } else 0

        }

        companion object {
            val BY_AREA = ResolutionComparator()
        }
    }
}
