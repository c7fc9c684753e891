/*
 * Shows one page bitmap centered in the view, scaled to fit inside a small margin, with pinch zoom
 * and one-finger panning. The scale detector feeds zoomBy, and single-pointer moves add to the pan
 * offsets. After each change, clamp limits the offsets so a zoomed page cannot slide past its own
 * edges. The view owns the bitmap: it recycles the old one on setPage and the current one on
 * detach.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

internal class MaterialPageView(activity: Activity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val detector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(gesture: ScaleGestureDetector): Boolean { zoomBy(gesture.scaleFactor); return true }
    })
    private var bitmap: Bitmap? = null
    /**
     * Multiplier on the fit scale, between 1 and 5.
     */
    private var zoom = 1f
    /**
     * dx and dy offset the page center from the view center, in pixels.
     */
    private var dx = 0f
    private var dy = 0f
    private var lastX = 0f
    private var lastY = 0f

    /**
     * The old bitmap is recycled after the swap, so the caller must not use it afterwards.
     */
    fun setPage(value: Bitmap) { val old = bitmap; bitmap = value; fit(); old?.recycle() }
    fun fit() { zoom = 1f; dx = 0f; dy = 0f; invalidate() }
    /**
     * Example: zoom 4 times factor 1.5 gives 6, which is clamped to 5.
     */
    fun zoomBy(factor: Float) { zoom = (zoom * factor).coerceIn(1f, 5f); clamp(); invalidate() }

    // Fit-to-view scale (with an 8px margin on each side) multiplied by the user zoom.
    private fun scale(): Float {
        val page = bitmap ?: return 1f
        val availableWidth = (width - 16f).coerceAtLeast(1f)
        val availableHeight = (height - 16f).coerceAtLeast(1f)
        // Example: in a 1000×1400 view an 800×1000 page gets min(984/800, 1384/1000) = 1.23 at
        // zoom 1.
        return zoom * min(availableWidth / page.width, availableHeight / page.height)
    }

    private fun clamp() {
        val page = bitmap ?: return
        val factor = scale()
        // Half of how far the scaled page exceeds the view; zero when it fits, which keeps it
        // centered.
        val overflowX = max(0f, (page.width * factor - width) / 2f)
        val overflowY = max(0f, (page.height * factor - height) / 2f)
        dx = dx.coerceIn(-overflowX, overflowX)
        dy = dy.coerceIn(-overflowY, overflowY)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The fit scale depends on the view size, so the offsets are clamped again.
        super.onSizeChanged(width, height, oldWidth, oldHeight); clamp()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFFE9E8DD.toInt())
        val page = bitmap ?: return
        if (page.isRecycled) return
        val factor = scale()
        val targetWidth = page.width * factor
        val targetHeight = page.height * factor
        val left = (width - targetWidth) / 2f + dx
        val top = (height - targetHeight) / 2f + dy
        canvas.drawBitmap(page, null, RectF(left, top, left + targetWidth, top + targetHeight), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            // Pans only with one pointer and no scale gesture; otherwise the last position is
            // still updated, so the page does not jump when panning resumes.
            MotionEvent.ACTION_MOVE -> if (!detector.isInProgress && event.pointerCount == 1) {
                dx += event.x - lastX; dy += event.y - lastY; clamp(); invalidate(); lastX = event.x; lastY = event.y
            } else { lastX = event.x; lastY = event.y }
            // Moves the reference point to a pointer that stays down, so the next move does not
            // jump.
            MotionEvent.ACTION_POINTER_UP -> { val nextIndex = if (event.actionIndex == 0) 1 else 0; lastX = event.getX(nextIndex); lastY = event.getY(nextIndex) }
        }
        return true
    }

    /**
     * Recycled on detach; setPage must be called again before anything is drawn.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); bitmap?.recycle(); bitmap = null }
}
