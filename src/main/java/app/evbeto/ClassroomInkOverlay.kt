/*
 * A view laid over a page that draws a shaded verse polygon, saved line and oval annotations, and
 * free ink, all stored as fractions of 0 to 1 and scaled by the view's current width and height at
 * draw time. setVerseFocus and setAnnotations replace what is drawn and request a redraw. While
 * teacherDrawing is true, onTouchEvent gathers samples into gesture. On lift, a short, near-still
 * touch goes to tap counting, which may fire onDoubleTap or onTripleTap; any other gesture is
 * reported through onDrawn for the circle and underline tools, or through onPen otherwise. The tap
 * path and the stroke path share the tap count and the posted double-tap runnable, and a stroke
 * cancels both.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray

/**
 * onDrawn receives normalized x1, y1, x2, y2 and a kind string, either "circle" or "underline".
 */
internal class ClassroomInkOverlay(
    activity: Activity,
    val onDoubleTap: () -> Unit,
    val onTripleTap: () -> Unit,
    val onDrawn: (Float, Float, Float, Float, String) -> Unit
) : View(activity) {
    /**
     * Only "circle" and "underline" change how a finished gesture is published; any other value,
     * "none" included, sends it to onPen. The values "pen", "circle" and "underline" also show the
     * live gesture.
     */
    var tool = "none"
    /**
     * When false, onTouchEvent returns false, so touches reach the views beneath.
     */
    var teacherDrawing = false
    var onPen: ((JSONArray) -> Unit)? = null
    private var strokes: List<InkStroke> = emptyList()
    // Free-ink strokes as normalized polylines.
    private var penPaths: List<List<Pair<Float, Float>>> = emptyList()
    /**
     * Vertices are divided by the page size, and the polygon is drawn only when it has at least
     * three points.
     */
    private var versePolygon: List<Pair<Float, Float>> = emptyList()
    /**
     * Normalized samples of the current touch; they are cleared on down, on cancel and at the end
     * of up.
     */
    private val gesture = mutableListOf<Pair<Float, Float>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(25, 126, 194)
        strokeWidth = activity.resources.displayMetrics.density * 2.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var beginX = 0f
    private var beginY = 0f
    private var transient: InkStroke? = null
    private var lastTap = 0L
    // A double tap fires after a 440 ms quiet period; a third tap within that
    // window fires the triple-tap action at once instead.
    private var tapCount = 0
    private var lastTapX = 0f
    private var lastTapY = 0f
    /**
     * Holds the posted double-tap runnable, so a later tap or stroke can remove it before it runs.
     */
    private var pendingUndo: Runnable? = null

    /**
     * Points are whitespace-separated "x,y" tokens; with the default page size, "172.5,275"
     * becomes (0.5, 0.5). Tokens without a comma or with a non-numeric part are dropped, and null
     * clears the polygon.
     */
    fun setVerseFocus(points: String?, pageWidth: Float = 345f, pageHeight: Float = 550f) {
        versePolygon = points?.split(Regex("\\s+"))?.mapNotNull { pair ->
            val parts = pair.split(",")
            if (parts.size < 2) null else {
                val x = parts[0].toFloatOrNull()
                val y = parts[1].toFloatOrNull()
                if (x == null || y == null) null else x / pageWidth to y / pageHeight
            }
        }.orEmpty()
        invalidate()
    }

    private fun handleInkTap(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Closeness uses the sum of the x and y distances in normalized units, so taps at (0.50,
        // 0.50) and (0.55, 0.52) differ by 0.07 and count as close.
        val close = kotlin.math.abs(x - lastTapX) + kotlin.math.abs(y - lastTapY) < 0.08f
        // A tap that comes 440 ms or more after the previous one, or that lands far from it,
        // starts the count again at 1.
        tapCount = if (now - lastTap < 440L && close) tapCount + 1 else 1
        lastTap = now
        lastTapX = x
        lastTapY = y
        // Each new tap removes the pending double-tap action, so a third tap suppresses the double
        // tap.
        pendingUndo?.let(::removeCallbacks)
        pendingUndo = null
        when {
            tapCount >= 3 -> {
                tapCount = 0
                // Zeroing lastTap means the next tap starts a new count.
                lastTap = 0
                onTripleTap()
            }
            tapCount == 2 -> {
                val action = Runnable {
                    // This guard keeps the action from firing if the count was reset before the
                    // delay ended.
                    if (tapCount == 2) {
                        tapCount = 0
                        lastTap = 0
                        onDoubleTap()
                    }
                    pendingUndo = null
                }
                pendingUndo = action
                postDelayed(action, 440L)
            }
        }
    }

    /**
     * Both lists come from the same array. An item whose coordinates contain "word", or whose type
     * is "stroke", never becomes a line or oval. Any item with coordinates.points becomes a pen
     * path whatever its type, and a missing type defaults to "underline".
     */
    fun setAnnotations(items: JSONArray) {
        strokes = (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            if (item.optJSONObject("coordinates")?.has("word") == true ||
                item.optString("annotation_type") == "stroke"
            ) return@mapNotNull null
            val c = item.optJSONObject("coordinates") ?: return@mapNotNull null
            InkStroke(
                c.optDouble("x1").toFloat(), c.optDouble("y1").toFloat(),
                c.optDouble("x2").toFloat(), c.optDouble("y2").toFloat(),
                item.optString("annotation_type", "underline")
            )
        }
        penPaths = (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val c = item.optJSONObject("coordinates") ?: return@mapNotNull null
            val pts = c.optJSONArray("points") ?: return@mapNotNull null
            (0 until pts.length()).mapNotNull { i ->
                val pair = pts.optJSONArray(i) ?: return@mapNotNull null
                pair.optDouble(0).toFloat() to pair.optDouble(1).toFloat()
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Every coordinate is scaled by the view size, so nothing is drawn before layout.
        if (width == 0 || height == 0) return
        if (versePolygon.size >= 3) {
            val mask = Path().apply {
                versePolygon.forEachIndexed { index, point ->
                    if (index == 0) moveTo(point.first * width, point.second * height)
                    else lineTo(point.first * width, point.second * height)
                }
                close()
            }
            canvas.drawPath(mask, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                // An alpha of 0x55 keeps the text under the highlight visible.
                color = 0x55E6C143
            })
        }
        penPaths.forEach { drawPen(canvas, it) }
        // The in-progress gesture is drawn with the same paint as committed ink.
        if (tool in setOf("pen", "circle", "underline")) drawPen(canvas, gesture)
        (strokes + listOfNotNull(transient)).forEach { s ->
            if (s.kind == "pen") return@forEach
            // Taking the min and max of the corners gives a valid oval even when the corners are
            // reversed.
            if (s.kind != "circle") canvas.drawLine(
                s.x1 * width, s.y1 * height, s.x2 * width, s.y2 * height, paint
            ) else canvas.drawOval(
                RectF(
                    minOf(s.x1, s.x2) * width, minOf(s.y1, s.y2) * height,
                    maxOf(s.x1, s.x2) * width, maxOf(s.y1, s.y2) * height
                ), paint
            )
        }
    }

    private fun drawPen(canvas: Canvas, pts: List<Pair<Float, Float>>) {
        // A single point cannot form a visible path.
        if (pts.size < 2) return
        val path = Path().apply {
            moveTo(pts[0].first * width, pts[0].second * height)
            pts.drop(1).forEach { lineTo(it.first * width, it.second * height) }
        }
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!teacherDrawing) return false
        // coerceAtLeast(1) avoids dividing by zero before layout.
        val x = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
        val y = (event.y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture while ink is drawn.
                parent.requestDisallowInterceptTouchEvent(true)
                beginX = x
                beginY = y
                gesture.clear()
                sample(x, y)
                transient = null
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) {
                    // Historical positions keep fast strokes smooth; sample clamps them to the 0
                    // to 1 range.
                    sample(event.getHistoricalX(i) / width.coerceAtLeast(1), event.getHistoricalY(i) / height.coerceAtLeast(1))
                }
                sample(x, y)
                transient = null
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                gesture.clear()
                transient = null
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Include the lift position before judging the gesture.
                sample(x, y)
                parent.requestDisallowInterceptTouchEvent(false)
                val now = SystemClock.uptimeMillis()
                // A touch counts as a tap when it kept at most three samples and lifted within
                // 0.025 of where it went down.
                if (gesture.size <= 3 && kotlin.math.abs(x - beginX) + kotlin.math.abs(y - beginY) < 0.025f) {
                    transient = null
                    gesture.clear()
                    invalidate()
                    handleInkTap(x, y)
                    return true
                }
                // A real stroke cancels any pending double tap and resets the tap count.
                pendingUndo?.let(::removeCallbacks)
                pendingUndo = null
                tapCount = 0
                lastTap = 0
                // Downsample to at most 179 normalized points per stroke.
                val pts = JSONArray()
                // With 400 samples, step is (400 + 178) / 179 = 3, which keeps indices 0, 3 and so
                // on up to 399, giving 134 points. With 179 samples, step is 1 and all of them are
                // kept.
                val step = kotlin.math.max(1, (gesture.size + 178) / 179)
                var i = 0
                while (i < gesture.size) {
                    pts.put(JSONArray().put(gesture[i].first.toDouble()).put(gesture[i].second.toDouble()))
                    i += step
                }
                // A circle is published as its padded bounds and an underline from its first to its last point;
                // a pen stroke with a single kept point is never published.
                if (tool == "circle") circleBounds().let { onDrawn(it[0], it[1], it[2], it[3], "circle") }
                else if (tool == "underline") onDrawn(beginX, beginY, x, y, "underline")
                else if (pts.length() >= 2) onPen?.invoke(pts)
                transient = null
                gesture.clear()
                invalidate()
                return true
            }
        }
        return true
    }

    private fun sample(x: Float, y: Float) {
        // The first point is always added; later points must move more than 0.0025 in summed
        // distance, which filters jitter.
        val point = x.coerceIn(0f, 1f) to y.coerceIn(0f, 1f)
        val previous = gesture.lastOrNull()
        if (previous == null ||
            kotlin.math.abs(previous.first - point.first) +
            kotlin.math.abs(previous.second - point.second) > 0.0025f
        ) gesture.add(point)
    }

    // Padded ellipse bounds around the current gesture, with minimum radii so a
    // near-zero gesture still yields a visible circle; clamped to the page.
    private fun circleBounds(): FloatArray {
        // The begin point is used only when gesture is empty.
        val minX = gesture.minOfOrNull { it.first } ?: beginX
        val maxX = gesture.maxOfOrNull { it.first } ?: beginX
        val minY = gesture.minOfOrNull { it.second } ?: beginY
        val maxY = gesture.maxOfOrNull { it.second } ?: beginY
        val centreX = (minX + maxX) / 2f
        val centreY = (minY + maxY) / 2f
        // A gesture spanning x from 0.40 to 0.50 gives a half-width of 0.05 and rx = 0.056, so the
        // bounds run from 0.394 to 0.506. A single dot still gets rx = 0.041.
        val rx = maxOf((maxX - minX) / 2f, 0.035f) + 0.006f
        val ry = maxOf((maxY - minY) / 2f, 0.021f) + 0.004f
        return floatArrayOf(
            (centreX - rx).coerceIn(0f, 1f), (centreY - ry).coerceIn(0f, 1f),
            (centreX + rx).coerceIn(0f, 1f), (centreY + ry).coerceIn(0f, 1f)
        )
    }
}
