/*
 * Runs a barcode scanner screen: it opens a camera after a runtime CAMERA permission check, shows
 * its preview in a SurfaceView placed in a frame, and decodes single preview frames with ZXing on
 * a background thread. Control loops through the main-thread handler. surfaceChanged starts the
 * preview, auto focus and a one-shot frame request. onPreviewFrame submits a DecodeTask, which
 * posts either success (2) or failure (3). Failure requests the next frame, and success returns
 * the text as a RESULT_OK extra. mCamera and mCameraResolution are shared by setup, preview and
 * decoding; the camera is released on pause (message 5) and opened again on resume (message 4).
 */
package cn.briletia.dp.business

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import cn.briletia.common.util.AppSettingsNavigator
import cn.briletia.common.util.DisplayUtils
import cn.briletia.common.util.LogUtils
import cn.briletia.dp.business.util.CameraManager
import cn.briletia.dp.business.util.PermissionDialogHelper
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * PermissionsDispatcher generates initCameraWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from these annotations.
 */
@RuntimePermissions
class CodeScannerActivity : AppCompatActivity(), SurfaceHolder.Callback,
    Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Lazy, so the lookup happens only after setContentView in onCreate has inflated the layout.
     */
    private val mScannerView: ScannerView by lazy { findViewById(R.id.scanner_view) }
    private var mSurfaceView: SurfaceView? = null
    private var mScannerFrame: FrameLayout? = null
    private var mCamera: Camera? = null
    private var mDecodeTask: DecodeTask? = null
    private var mExecutor: ExecutorService? = null
    private var mDecodeFuture: Future<*>? = null
    private var mPermissionHintView: View? = null
    private var mSoundPool: SoundPool? = null
    private var mSoundId: Int = 0
    /**
     * Set while a permission dialog is open, so that message 4 sent from onResume does not start a
     * second permission request on top of it.
     */
    private var isRequestingPermission = false
    /**
     * Preview frame size in the camera's landscape axes (x is width, y is height). It is replaced
     * by configureCamera with the size the camera actually accepted, and DecodeTask uses it as the
     * frame dimensions.
     */
    private var mCameraResolution: Point? = null

    // 1: auto focus, 2: decode success, 3: decode fail, 4: permission check, 5: release camera
    private var mHandler: Handler? = object : Handler() {
        // Posts from the decode thread arrive here, so results, retries and camera calls all run
        // on the thread that created the handler.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> requestAutoFocus()
                2 -> {
                    LogUtils.debug("OilScannerActivity", "decode success")
                    (msg.obj as String).let {
                        finishWithResult(it)
                    }
                }
                3 -> {
                    LogUtils.debug("OilScannerActivity", "decode fail")
                    requestOneShotPreview()
                }
                4 -> {
                    LogUtils.debug("on mesg permission")
                    if (!isRequestingPermission) {
                        initCameraWithPermissionCheck()
                    }
                }
                5 -> releaseCamera()
            }

            msg.arg1 = 0
        }
    }

    companion object {
        const val EXTRA_RESULT_CONTENT = "extra_result_content"
        const val RESULT_TO_CODE_INPUT = 2001
    }

    /**
     * Picks a preview size for the swapped screen size, then applies the parameters. If that
     * throws, it restores the flattened snapshot and retries once in safe mode; a second failure
     * is swallowed.
     */
    private fun configureCamera(camera: Camera) {
        val parameters = camera.parameters
        val screen = DisplayUtils.getScreenSize(this)
        // Converts portrait screen size to the camera's landscape axes, e.g. 1080x2340 becomes
        // 2340x1080.
        screen.set(screen.y, screen.x)
        mCameraResolution = CameraManager.findBestPreviewSize(parameters, screen)
        // Snapshot taken before any change, so the catch branch can roll back to the camera's
        // original parameters.
        var parametersFlattened = camera.parameters?.flatten()

        try {
            applyParameters(camera, false)
        } catch (re: RuntimeException) {
            // Reset:
            if (parametersFlattened != null) {
                val restoredParameters = camera.parameters
                restoredParameters.unflatten(parametersFlattened)
                try {
                    camera.parameters = restoredParameters
                    applyParameters(camera, true)
                } catch (re2: RuntimeException) {
                }
            }
        }
    }

    /**
     * Reads the parameters back after setting them, because the stored preview size may differ
     * from the one requested. For example, if 1920x1080 is requested and 1280x720 is read back,
     * mCameraResolution becomes 1280x720 so decoding matches the real buffer.
     */
    private fun applyParameters(camera: Camera, safeMode: Boolean) {
        val parameters = camera.parameters
        if (parameters != null) {
            CameraManager.setFocusMode(parameters, true, true, safeMode)

            CameraManager.setBarcodeSceneMode(parameters)

            CameraManager.setZoomRatio(parameters, 2.5)
            // Requires mCameraResolution to be non-null; configureCamera assigns it just before
            // calling this.
            parameters.setPreviewSize(mCameraResolution!!.x, mCameraResolution!!.y)
            camera.parameters = parameters

            val afterParameters = camera.parameters
            val afterSize = afterParameters.previewSize
            if (afterSize != null) {
                if (mCameraResolution!!.x != afterSize.width
                    || mCameraResolution!!.y != afterSize.height
                ) {
                    mCameraResolution!!.x = afterSize.width
                    mCameraResolution!!.y = afterSize.height
                }
            }
        }
    }

    /**
     * Interrupts the previous decode and marks the activity result as cancelled until a successful
     * decode overwrites it.
     */
    private fun cancelDecoding() {
        if (mDecodeFuture != null && !mDecodeFuture!!.isCancelled) {
            try {
                mDecodeFuture!!.cancel(true)
                setResult(Activity.RESULT_CANCELED)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Opens the camera here only if initCamera did not. Binding the preview display to the new
     * surface is needed before surfaceChanged can start the preview.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            if (mCamera == null) {
                mCamera = CameraManager.openCamera()
            }

            if (mCamera == null) {
                return
            }
            mCamera!!.setPreviewDisplay(holder)
        } catch (e: Exception) {
        }

    }

    /**
     * Starts the focus loop and the first frame request. Because frames are requested one at a
     * time, no further frames arrive until a decode fails and asks for another.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (mCamera == null || holder.surface == null) {
            return
        }

        try {
            mCamera!!.startPreview()
            requestAutoFocus()
            requestOneShotPreview()
        } catch (e: Exception) {

        }

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    private fun hasCameraFeature(): Boolean =
        this@CodeScannerActivity.packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA
        )

    private fun initViews() {
        mScannerFrame = findViewById(R.id.scanner_frame)
        // Gives the overlay view the rectangle the scanner frame is drawn around.
        mScannerView.setFrameRect(CameraManager.getFramingRect(this))
        mPermissionHintView = findViewById(R.id.layout_permission_hint)

        findViewById<View>(R.id.back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            onBackPressed()
        }

        // Leaves with the custom result code so the caller can switch to manual input.
        findViewById<View>(R.id.use_plate_input).setOnClickListener {
            setResult(RESULT_TO_CODE_INPUT)
            finish()
        }
    }

    /**
     * Removes the surface callback first so later surface events cannot reach a released camera.
     * mCamera is cleared even when release throws, so onResume will open the camera again.
     */
    private fun releaseCamera() {
        if (mCamera == null) {
            return
        }

        try {
            if (mSurfaceView != null) {
                mSurfaceView!!.holder.removeCallback(this@CodeScannerActivity)
            }
            mCamera?.let {
                it.setPreviewCallback(null)
                it.stopPreview()
                it.release()
            }
        } catch (e: Exception) {

        }

        mCamera = null
    }

    /**
     * Delivers only the next preview frame to onPreviewFrame; message 3 re-arms it after each
     * failed decode.
     */
    private fun requestOneShotPreview() {
        if (mCamera != null) {
            mCamera!!.setOneShotPreviewCallback(this)
        }
    }

    private fun requestAutoFocus() {
        if (mCamera != null) {
            try {
                mCamera!!.autoFocus(this)
            } catch (e: Exception) {
                // If autoFocus throws, retries through message 1 after 2 seconds.
                mHandler!!.sendEmptyMessageDelayed(1, 2000)
            }

        }
    }

    private fun cancelAutoFocus() {
        if (mCamera != null) {
            mCamera!!.cancelAutoFocus()
        }
    }

    /**
     * Whether focus succeeded or not, refocuses after 2 seconds. This keeps a focus loop running
     * until the camera is released, after which requestAutoFocus does nothing.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        val message = mHandler!!.obtainMessage()
        message.what = 1
        mHandler!!.sendMessageDelayed(message, 2000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A single thread means at most one DecodeTask runs at a time.
        mExecutor = Executors.newSingleThreadExecutor()

        // Holds the sound played on a successful scan; the stored id is what play() needs later.
        mSoundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        mSoundId = mSoundPool!!.load(this, R.raw.scan_sound_buzz, 1)

        setContentView(R.layout.activity_zxing_code_scanner)

        initViews()
    }

    /**
     * Message 5 releases the camera on a later loop; the queued message keeps its own handler
     * reference, so this still works after the field is nulled. Pending focus, result, retry and
     * permission messages are dropped so none run after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler!!.sendEmptyMessage(5)
        mHandler!!.removeMessages(1)
        mHandler!!.removeMessages(2)
        mHandler!!.removeMessages(3)
        mHandler!!.removeMessages(4)
        mScannerView.recycleBitmap()
        mSoundPool!!.release()
        mExecutor!!.shutdownNow()
        mHandler = null
    }

    /**
     * Reached through the generated permission check once CAMERA is granted. It rebuilds the
     * camera and a fresh SurfaceView, whose callbacks then start the preview.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun initCamera() {
        isRequestingPermission = false
        if (mCamera != null) {
            releaseCamera()
        }

        mPermissionHintView!!.visibility = View.GONE

        if (!hasCameraFeature()) {
            return
        }

        if (mCamera == null) {
            // A camera that can't be opened (none, or held by another app) leaves mCamera null,
            // so onResume tries again.
            mCamera = try { CameraManager.openCamera() } catch (e: RuntimeException) { null } ?: return
            // This swapped screen size is only a starting value; configureCamera replaces it with
            // a supported preview size.
            mCameraResolution = DisplayUtils.getScreenSize(this)

            if (mCameraResolution != null) {
                mCameraResolution!!.set(mCameraResolution!!.y, mCameraResolution!!.x)
            }
        }

        configureCamera(mCamera!!)
        // Rotates only the on-screen preview for portrait use; frame data stays in landscape,
        // which is why decoding uses the landscape dimensions.
        mCamera!!.setDisplayOrientation(90)

        try {
            mSurfaceView = SurfaceView(this@CodeScannerActivity)
            mSurfaceView!!.holder.addCallback(this@CodeScannerActivity)
            @Suppress("DEPRECATION")
            mSurfaceView!!.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

            // Drops any earlier SurfaceView so only one surface is bound to the camera.
            mScannerFrame!!.removeAllViews()
            mScannerFrame!!.addView(mSurfaceView)
        } catch (e: Exception) {
            releaseCamera()
        }

    }

    /**
     * On first launch or after onPause has released the camera, message 4 runs the permission
     * check and then initCamera.
     */
    override fun onResume() {
        super.onResume()
        if (mCamera == null) {
            mHandler!!.sendEmptyMessage(4)
        }
    }

    override fun onPause() {
        super.onPause()
        cancelAutoFocus()
        // The short delay lets the cancelled auto focus settle before message 5 releases the
        // camera.
        mHandler!!.sendEmptyMessageDelayed(5, 10)
    }

    /**
     * Ignores a frame while a decode is still running. Without a known resolution it re-runs
     * camera setup and drops the frame, since the buffer size cannot be interpreted.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (mDecodeFuture != null && !mDecodeFuture!!.isDone) {
            return
        }

        if (mCameraResolution == null) {
            initCameraWithPermissionCheck()
            return
        }

        if (mDecodeTask == null) {
            mDecodeTask = DecodeTask()
        } else {
            cancelDecoding()
        }
        // The task keeps a reference to this frame buffer; it is decoded later on the executor
        // thread.
        mDecodeTask!!.setData(data)
        mPermissionHintView!!.visibility = View.GONE
        if (mCameraResolution == null) {
            configureCamera(mCamera!!)
            mCamera!!.setDisplayOrientation(90)
        }

        mDecodeTask!!.setHeight(mCameraResolution!!.y)
        mDecodeTask!!.setWidth(mCameraResolution!!.x)

        // The returned future is what the isDone check above and cancelDecoding act on.
        mDecodeFuture = mExecutor!!.submit(mDecodeTask)

    }

    /**
     * A single instance is reused for every frame; its fields are set on the main thread before
     * each submit.
     */
    private inner class DecodeTask : Runnable {
        private var data: ByteArray? = null
        private var width: Int = 0
        private var height: Int = 0

        fun setData(bytes: ByteArray) {
            data = bytes
        }

        fun setWidth(value: Int) {
            width = value
        }

        fun setHeight(value: Int) {
            height = value
        }

        override fun run() {
            // Builds a luminance source from the leading Y plane of the frame over its full width
            // and height, with no crop. The final flag mirrors it horizontally.
            val binaryBitmap = BinaryBitmap(
                HybridBinarizer(
                    PlanarYUVLuminanceSource(
                        data, width, height, 0, 0,
                        width, height, true
                    )
                )
            )

            var reader = MultiFormatReader()
            var result: Result? = null
            try {
                // Tries all formats the reader supports. A ReaderException means no code was
                // found, and result stays null.
                result = reader.decodeWithState(binaryBitmap)
            } catch (ignored: ReaderException) {

            } finally {
                // Clears the reader's state whether or not decoding succeeded.
                reader.reset()
            }

            // Posts message 2 with the decoded text on success, or message 3 to request the next
            // frame.
            if (null != result) {
                mHandler!!.run {
                    val message = mHandler!!.obtainMessage()
                    message.obj = result.text
                    message.what = 2
                    mHandler!!.sendMessage(message)
                }
            } else {
                mHandler!!.run {
                    val message = mHandler!!.obtainMessage()
                    message.what = 3
                    mHandler!!.sendMessage(message)
                }
            }
        }
    }

    /**
     * Offers a dialog that opens the app settings with request code 2; onActivityResult then
     * re-runs the permission check. Cancelling it shows the permission hint instead.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onNeverAskAgain() {
        isRequestingPermission = true
        PermissionDialogHelper.showPermissionDialog(
            this,
            DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                AppSettingsNavigator.openAppSettings(
                    this,
                    2
                )
            }, DialogInterface.OnCancelListener { _: DialogInterface ->
                isRequestingPermission = false
                mPermissionHintView!!.visibility = View.VISIBLE
            }, Manifest.permission.CAMERA
        )
    }

    /**
     * Proceeding continues the system permission request; cancelling aborts it and shows the
     * permission hint.
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    fun onShowRationale(request: PermissionRequest) {
        isRequestingPermission = true
        PermissionDialogHelper.showPermissionDialog(
            this, DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                request.proceed()
            }, DialogInterface.OnCancelListener { _: DialogInterface ->
                request.cancel()
                mPermissionHintView!!.visibility = View.VISIBLE
            }, Manifest.permission.CAMERA
        )
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onPermissionDenied() {
        // Clears the flag so a later onResume can ask again.
        isRequestingPermission = false
        mPermissionHintView!!.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which calls initCamera or the denial
        // handlers.
        this@CodeScannerActivity.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Coming back from app settings, the permission may now be granted, so the check runs
            // again.
            2 -> {
                initCameraWithPermissionCheck()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Plays the success sound, then returns the decoded text to the caller inside the launching
     * intent with RESULT_OK.
     */
    private fun finishWithResult(text: String) {
        mSoundPool!!.play(mSoundId, 1f, 1f, 0, 0, 1f)
        intent.putExtra(EXTRA_RESULT_CONTENT, text)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
