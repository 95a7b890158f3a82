/*
 * setFrameRect stores the rect, drops the cached mask and requests a redraw; onDraw then rebuilds
 * the mask once and only blits it on later frames.
 */
package cn.briletia.dp.business

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Viewfinder over the camera preview: dims everything outside the frame rect and outlines it.
 * The mask is drawn once into a bitmap of the view's size and reused until the size or the rect
 * changes.
 */
class ScannerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var frameRect: Rect? = null
    private var bitmap: Bitmap? = null

    fun setFrameRect(rect: Rect) {
        frameRect = rect
        recycleBitmap()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frame = frameRect ?: return
        // Bitmap.createBitmap rejects a zero width or height, so drawing waits for layout.
        if (width == 0 || height == 0) {
            return
        }
        var mask = bitmap
        if (mask == null || mask.width != width || mask.height != height) {
            recycleBitmap()
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(mask)
            maskCanvas.drawColor(0x99000000.toInt())
            paint.style = Paint.Style.FILL
            // CLEAR erases the pixels under the rect, leaving a fully transparent window; the
            // paint color plays no part here.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            maskCanvas.drawRect(frame, paint)
            paint.xfermode = null
            paint.style = Paint.Style.STROKE
            // A stroke is centered on the rect's edges, so 2 px of the 4 px outline fall inside
            // the window and 2 px over the mask.
            paint.strokeWidth = 4f
            paint.color = Color.GREEN
            maskCanvas.drawRect(frame, paint)
            bitmap = mask
        }
        canvas.drawBitmap(mask, 0f, 0f, null)
    }

    fun recycleBitmap() {
        // A recycled bitmap must not be drawn again, so the reference is cleared and the next
        // onDraw builds a new one.
        bitmap?.recycle()
        bitmap = null
    }
}
