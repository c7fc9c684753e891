/*
 * Shows one scanned page bitmap in a framed view that can be zoomed and panned. It highlights the
 * selected word or ruled line and draws shared marks read from JSON. Callers bind a ScanPage built
 * by the companion's measure, which finds a crop around the ink and, for some page numbers, the
 * ruled-row positions. Those rows, and the word boxes hard-coded in init for pages 2 to 4, drive
 * hit-testing, highlighting and auto-follow. highlight stores the selection and may ask
 * followPosition to animate dy toward the target, while touches pan, pinch or report taps through
 * the constructor callbacks.
 */
package app.evbeto

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * onAyah receives (surah, ayah, word) from a tap on a word box, with surah 1 on page 2 and 2
 * otherwise; onLine receives a line from 1 to 13 only when lineTap is null.
 */
class ScanBoard(a: Activity, private val onAyah: (Int, Int, Int) -> Unit, private val onLine: (Int) -> Unit) : View(a) {
    /** When set, the view sizes itself from its width and only pans while zoomed. */
    var continuous = false
    /**
     * Shown in the placeholder text while no bitmap is bound; unbind sets it to any tag,
     * bindShared to the page number.
     */
    var pageTag = 0
    /**
     * Each entry is an object with annotation_type and coordinates, given as fractions of the
     * whole bitmap rather than of the crop; entries lacking either object are skipped in onDraw.
     */
    var sharedMarks = JSONArray()
    /**
     * When set, replaces onLine for ruled-line taps.
     */
    var lineTap: ((Int) -> Unit)? = null
    private var bitmap: Bitmap? = null
    private var pageNumber = 0
    private var selectedSurah = 0
    private var selectedAyah = 0
    private var selectedWord = 0
    private var selectedLine = 0
    private var followAnimator: ValueAnimator? = null
    /**
     * Uptime of the last drag or second finger; for 2600 ms after it, unforced follows are skipped
     * so the view does not fight the user.
     */
    private var lastManual = 0L
    /**
     * Key of the last selection followPosition accepted; it lets a repeated selection stay put
     * within a slightly wider band.
     */
    private var followedKey = ""
    /**
     * box holds fractions of the full bitmap; entries with word 0 are tappable but never
     * highlighted or used as a follow target.
     */
    private data class Hit(val ayah: Int, val word: Int, val box: RectF, val page: Int)
    private val hits = ArrayList<Hit>()
    /**
     * Page stamped onto each Hit by add; init sets it to 2, then 3, then 4 before adding each
     * page's boxes.
     */
    private var buildingPage = 2
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private val paperRect = RectF()
    /**
     * Fourteen fractions of bitmap height when present; line n spans rows[n - 1] to rows[n].
     */
    private var ruledRows: FloatArray? = null
    /**
     * Visible part of the bitmap as fractions; the unit rectangle shows the whole page.
     */
    private val crop = RectF(0f, 0f, 1f, 1f)
    /**
     * zoom multiplies the fit scale within 1 to 5; dx and dy are pixel offsets from the centred
     * position, kept in range by clamp.
     */
    private var zoom = 1f; private var dx = 0f; private var dy = 0f
    private var widthFit = true
    /**
     * moved turns true once the finger travels over 10 px (x plus y distance) or a second finger
     * lands, and then suppresses the tap on ACTION_UP.
     */
    private var lastX = 0f; private var lastY = 0f; private var downX = 0f; private var downY = 0f; private var moved = false
    private val density = a.resources.displayMetrics.density
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // clamp follows the zoom change because the allowed pan range shrinks as the page gets
        // smaller.
        override fun onScale(d: ScaleGestureDetector): Boolean { moved = true; zoom = (zoom * d.scaleFactor).coerceIn(1f, 5f); clamp(); invalidate(); return true }
    })

    /**
     * Hits and the selection are kept; only the bitmap, page and rows are dropped, so onDraw shows
     * the placeholder with tag.
     */
    fun unbind(tag: Int) { bitmap = null; pageNumber = 0; pageTag = tag; ruledRows = null; invalidate() }

    fun bindShared(scan: ScanPage, number: Int) {
        // Rebinding the same bitmap instance and number keeps the current zoom and pan.
        if (bitmap === scan.bitmap && pageNumber == number) { return }
        bitmap = scan.bitmap
        pageNumber = number
        pageTag = number
        crop.set(scan.crop)
        ruledRows = scan.ruledRows
        // fit() sets zoom 1 and the new page's starting pan.
        fit()
        postInvalidateOnAnimation()
    }

    /**
     * Uses the same target lookup as followPosition: the exact word box, then any word box of the
     * ayah, then the middle of the ruled line. Example: height 1000, scaled crop height 1200,
     * scaled page height 1400, sourceY - crop.top 0.5 and dy 100 give -100 + 700 + 100 = 700.
     */
    fun readingY(surah: Int, ayah: Int, word: Int, line: Int): Float {
        val current = bitmap ?: return height * 0.20f
        val target = hits.firstOrNull { it.page == pageNumber && it.ayah == ayah && it.word == word }
            ?: hits.firstOrNull { it.page == pageNumber && it.ayah == ayah && it.word > 0 }
        val sourceY = when {
            target != null -> target.box.centerY()
            // The 1..13 range keeps both indices within the 14 row entries.
            ruledRows != null && line in 1..13 -> (ruledRows!![line - 1] + ruledRows!![line]) / 2f
            else -> return height * 0.43f
        }
        return (height - cropHeight(current) * scale()) / 2f +
            (sourceY - crop.top) * current.height * scale() + dy
    }

    /**
     * Divides source coordinates by 648 and 908 so boxes are fractions of the bitmap, like
     * ruledRows and tap positions.
     */
    private fun add(ayah: Int, word: Int, x1: Float, y1: Float, x2: Float, y2: Float) { hits.add(Hit(ayah, word, RectF(x1 / 648f, y1 / 908f, x2 / 648f, y2 / 908f), buildingPage)) }

    /**
     * Finds the selected target's row on screen and, if it falls outside a comfort band, animates
     * dy so the target sits at 48% of the view height.
     */
    private fun followPosition(force: Boolean = false) {
        if (bitmap == null || pageNumber == 0 || height <= 0) { return }
        if (!force && SystemClock.uptimeMillis() - lastManual < 2_600L) { return }
        val current = bitmap ?: return
        // The key leaves out the word, so moving to another word on the same line does not count
        // as a new selection.
        val key = "$pageNumber:$selectedSurah:$selectedAyah:$selectedLine"
        val target = hits.firstOrNull { it.page == pageNumber && it.ayah == selectedAyah && it.word == selectedWord }
            ?: hits.firstOrNull { it.page == pageNumber && it.ayah == selectedAyah && it.word > 0 }
        val sourceY = when {
            target != null -> target.box.centerY()
            ruledRows != null && selectedLine in 1..13 -> (ruledRows!![selectedLine - 1] + ruledRows!![selectedLine]) / 2f
            else -> return
        }
        val scaledPageHeight = current.height * scale()
        val scaledCropHeight = cropHeight(current) * scale()
        val targetPageY = (height - scaledCropHeight) / 2f + dy + (sourceY - crop.top) * scaledPageHeight
        // Hysteresis: a selection already followed may drift down to 82% of the height, but a new
        // one must lie between 18% and 78% to be accepted without scrolling.
        if (!force && key == followedKey && targetPageY in height * 0.18f..height * 0.82f) { return }
        if (!force && targetPageY in height * 0.18f..height * 0.78f) { followedKey = key; return }
        followedKey = key
        // Same vertical bound as clamp, so the animated value never needs clamping afterwards.
        val maxY = max(0f, (scaledCropHeight + 2f * frameWidth() - height) / 2f)
        // Solves targetPageY = 0.48 * height for dy. Example: height 1000, (height -
        // scaledCropHeight) / 2 = -100 and a source offset of 700 px give 480 + 100 - 700 = -120
        // before clamping.
        val targetDy = (height * 0.48f - (height - scaledCropHeight) / 2f - (sourceY - crop.top) * scaledPageHeight)
            .coerceIn(-maxY, maxY)
        // Skips moves under 3 px so tiny corrections do not start an animation.
        if (abs(targetDy - dy) < 3f) { return }
        // Only one follow animation runs; a new one replaces the old from the current dy.
        followAnimator?.cancel()
        followAnimator = ValueAnimator.ofFloat(dy, targetDy).apply {
            duration = 250L; interpolator = DecelerateInterpolator()
            addUpdateListener { dy = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /**
     * A repeated identical selection still retries the follow, which may have been blocked earlier
     * by a recent manual pan.
     */
    fun highlight(surah: Int, ayah: Int, word: Int, line: Int, follow: Boolean) {
        if (selectedSurah == surah && selectedAyah == ayah && selectedWord == word && selectedLine == line) {
            if (follow) { followPosition() }
            return
        }
        selectedSurah = surah
        selectedAyah = ayah
        selectedWord = word
        selectedLine = line
        postInvalidateOnAnimation()
        if (follow) { followPosition() }
    }

    /**
     * In width-fit mode dy starts at its upper bound, which puts the crop's top edge one frame
     * width below the view's top; otherwise the page is centred.
     */
    fun fit() { zoom = 1f; dx = 0f; dy = if (widthFit) bitmap?.let { max(0f, (cropHeight(it) * scale() + 2f * frameWidth() - height) / 2f) } ?: 0f else 0f; clamp(); invalidate() }

    /** Toggles between fitting the whole page and filling the width; returns true when filling the width. */
    fun toggleFit(): Boolean { widthFit = !widthFit; fit(); return widthFit }

    /**
     * Continuous pages get a height of 1.48 times the width, with the width capped at 780 dp
     * first. Example: 1080 px wide at density 3 caps at 2340 px, so the height is 1598 px.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        if (continuous && width != 0) {
            val pageHeight = (width.coerceAtMost((780 * density).toInt()) * 1.48f).toInt()
            setMeasuredDimension(width, resolveSize(pageHeight, heightSpec))
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    /**
     * Refits only at zoom 1; a zoomed view keeps its pan and just clamps it to the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = super.onSizeChanged(w, h, ow, oh).let { if (zoom == 1f) fit() else clamp() }

    /**
     * Unlike unbind, this keeps pageNumber, pageTag and ruledRows, and it also stops a running
     * follow animation.
     */
    fun clear() { followAnimator?.cancel(); bitmap = null; invalidate() }
    /**
     * Fit scale from the view size minus the frame on each side, with each side at least 1 px.
     * Example: a 1080 by 1920 view is under 1.20 times taller than wide, so width scaling applies.
     */
    private fun scale(): Float {
        val current = bitmap ?: return 1f
        val widthScale = (width - frameWidth() * 2f).coerceAtLeast(1f) / cropWidth(current)
        val heightScale = (height - frameWidth() * 2f).coerceAtLeast(1f) / cropHeight(current)
        // Fill-width applies only to a single portrait page; continuous pages always fit whole.
        val base = if (!continuous && widthFit && width < height * 1.20f) widthScale else minOf(widthScale, heightScale)
        return base * zoom
    }
    /**
     * Keeps the page edges from moving more than one frame width inside the view; when the scaled
     * page fits, the bound is 0 and the page stays centred.
     */
    private fun clamp() {
        val current = bitmap ?: return
        val scaled = scale()
        val maxX = max(0f, (cropWidth(current) * scaled + frameWidth() * 2f - width) / 2f); val maxY = max(0f, (cropHeight(current) * scaled + frameWidth() * 2f - height) / 2f)
        dx = dx.coerceIn(-maxX, maxX); dy = dy.coerceIn(-maxY, maxY)
    }
    /**
     * At least 7 px on low-density screens.
     */
    private fun frameWidth() = max(7f, 5f * density)
    private fun cropWidth(b: Bitmap) = b.width * crop.width()
    private fun cropHeight(b: Bitmap) = b.height * crop.height()
    /**
     * Draws the whole bitmap offset by the crop, so the crop area lands on paperRect, and clips to
     * paperRect so the cropped margins stay hidden.
     */
    override fun onDraw(c: Canvas) {
        c.drawColor(0xffeee4cf.toInt())
        val current = bitmap
        if (current == null) {
            paint.color = 0xff806f4b.toInt(); paint.textSize = 14f * density; paint.textAlign = Paint.Align.CENTER
            c.drawText("Loading original page $pageTag", width / 2f, height / 2f, paint); paint.textAlign = Paint.Align.LEFT; return
        }
        // A recycled bitmap cannot be drawn, so only the background is shown.
        if (current.isRecycled) return
        val s = scale(); val drawW = current.width * s; val drawH = current.height * s
        val visibleW = cropWidth(current) * s; val visibleH = cropHeight(current) * s
        val left = (width - visibleW) / 2f + dx; val top = (height - visibleH) / 2f + dy
        // Moves the full-page origin left and up by the cropped share, so hit boxes and marks can
        // use whole-page fractions.
        val pageLeft = left - crop.left * drawW; val pageTop = top - crop.top * drawH
        rect.set(pageLeft, pageTop, pageLeft + drawW, pageTop + drawH)
        paperRect.set(left, top, left + visibleW, top + visibleH)
        paint.style = Paint.Style.FILL; paint.color = Color.WHITE; paint.colorFilter = null
        paint.isFilterBitmap = true; paint.isDither = true; c.save(); c.clipRect(paperRect); c.drawBitmap(current, null, rect, paint); c.restore()
        // Word boxes exist only for pages 2 to 4, so only these page and surah pairs get word
        // highlights; others fall back to the ruled-line band.
        if ((pageNumber == 2 && selectedSurah == 1) || (pageNumber in 3..4 && selectedSurah == 2)) {
            hits.filter { it.page == pageNumber && it.ayah == selectedAyah && it.word > 0 }.forEach { hit ->
                val b = hit.box; paint.color = if (hit.word == selectedWord) 0x88f5c04a.toInt() else 0x2935a875
                c.drawRoundRect(RectF(pageLeft + b.left * drawW, pageTop + b.top * drawH, pageLeft + b.right * drawW, pageTop + b.bottom * drawH), 3f, 3f, paint)
            }
        } else if (selectedLine in 1..13 && ruledRows != null) {
            paint.color = 0x4df5cf55
            // The band runs from 12.2% to 87.8% of the page width and is inset by 2 px at the top
            // and bottom of the line.
            c.drawRoundRect(RectF(pageLeft + drawW * 0.122f, pageTop + drawH * ruledRows!![selectedLine - 1] + 2f, pageLeft + drawW * 0.878f, pageTop + drawH * ruledRows!![selectedLine] - 2f), 4f, 4f, paint)
            paint.color = 0xffd3a33a.toInt()
            // Narrow marker in the left margin spanning the same line.
            c.drawRoundRect(RectF(pageLeft + drawW * 0.087f, pageTop + drawH * ruledRows!![selectedLine - 1], pageLeft + drawW * 0.098f, pageTop + drawH * ruledRows!![selectedLine]), 3f, 3f, paint)
        }
        if (sharedMarks.length() > 0) {
            // Clip to the visible page so marks never paint outside it.
            c.save(); c.clipRect(paperRect)
            paint.color = 0xff008bd0.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(2f, 1.8f * density)
            paint.strokeCap = Paint.Cap.ROUND
            for (i in 0 until sharedMarks.length()) {
                val mark = sharedMarks.optJSONObject(i) ?: continue
                val coords = mark.optJSONObject("coordinates") ?: continue
                // Any type other than circle or stroke is drawn as a straight line from (x1, y1)
                // to (x2, y2).
                when (mark.optString("annotation_type")) {
                    "circle" -> c.drawOval(RectF(scaledX(pageLeft, coords, drawW, "x1").coerceAtMost(scaledX(pageLeft, coords, drawW, "x2")), scaledY(pageTop, coords, drawH, "y1").coerceAtMost(scaledY(pageTop, coords, drawH, "y2")), scaledX(pageLeft, coords, drawW, "x1").coerceAtLeast(scaledX(pageLeft, coords, drawW, "x2")), scaledY(pageTop, coords, drawH, "y1").coerceAtLeast(scaledY(pageTop, coords, drawH, "y2"))), paint)
                    "stroke" -> {
                        val points = coords.optJSONArray("points") ?: continue
                        val path = Path()
                        for (pointIndex in 0 until points.length()) {
                            // Entries that are not arrays are skipped.
                            val point = points.optJSONArray(pointIndex) ?: continue
                            val x = pageLeft + point.optDouble(0).toFloat() * drawW
                            val y = pageTop + point.optDouble(1).toFloat() * drawH
                            if (pointIndex == 0) { path.moveTo(x, y) } else { path.lineTo(x, y) }
                        }
                        c.drawPath(path, paint)
                    }
                    else -> c.drawLine(scaledX(pageLeft, coords, drawW, "x1"), scaledY(pageTop, coords, drawH, "y1"), scaledX(pageLeft, coords, drawW, "x2"), scaledY(pageTop, coords, drawH, "y2"), paint)
                }
            }
            // Restores the fill style for the next draw, because paint is shared.
            paint.style = Paint.Style.FILL
            c.restore()
        }
    }
    /**
     * A missing key reads as 0.0, which is the page's left or top edge.
     */
    private fun scaledX(origin: Float, obj: JSONObject, scale: Float, key: String) = origin + obj.optDouble(key, 0.0).toFloat() * scale
    private fun scaledY(origin: Float, obj: JSONObject, scale: Float, key: String) = origin + obj.optDouble(key, 0.0).toFloat() * scale
    /**
     * The detector is fed first so that isInProgress reflects this event before panning is
     * considered.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        detector.onTouchEvent(e)
        // In continuous mode a pinch stops the parent from taking the gesture; ACTION_UP releases
        // this.
        if (continuous && e.pointerCount > 1) parent.requestDisallowInterceptTouchEvent(true)
        when (e.actionMasked) {
            // A new touch cancels the follow animation so the finger controls dy.
            MotionEvent.ACTION_DOWN -> { followAnimator?.cancel(); downX = e.x; downY = e.y; lastX = e.x; lastY = e.y; moved = false }
            MotionEvent.ACTION_POINTER_DOWN -> { moved = true; lastManual = SystemClock.uptimeMillis() }
            MotionEvent.ACTION_MOVE -> {
                if (abs(e.x - downX) + abs(e.y - downY) > 10f) { moved = true; lastManual = SystemClock.uptimeMillis() }
                // A one-finger drag pans only when the page is standalone or zoomed.
                if (!detector.isInProgress && e.pointerCount == 1 && (!continuous || zoom > 1f)) { dx += e.x - lastX; dy += e.y - lastY; clamp(); invalidate() }
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                if (!moved && paperRect.contains(e.x, e.y)) {
                    // Converts the tap into fractions of the full bitmap, the same space as Hit
                    // boxes and ruledRows.
                    val ix = (e.x - rect.left) / rect.width(); val iy = (e.y - rect.top) / rect.height()
                    // Pages 2 to 4 use only word boxes; a tap outside every box does nothing, and
                    // line taps are never tried.
                    if (pageNumber in 2..4) { hits.firstOrNull { it.page == pageNumber && it.box.contains(ix, iy) }?.let { onAyah(if (pageNumber == 2) 1 else 2, it.ayah, it.word) }; return true }
                    val rows = ruledRows ?: return true
                    // Taps in the side margins are ignored, and so are taps on pages without
                    // detected rows.
                    if (ix !in 0.12f..0.88f) return true
                    // The first matching range wins, so a tap exactly on a shared row boundary
                    // goes to the upper line.
                    for (line in 1..13) if (iy in rows[line - 1]..rows[line]) { (lineTap ?: onLine)(line); return true }
                }
            }
        }
        // Every event is consumed so that the following MOVE and UP events arrive here.
        return true
    }
    companion object {
        /**
         * Scales to 540 by 756, finds the bounding box of pixels whose RGB sum is under 660, and
         * pads it by 12 to 13 px. The box is used only if it spans more than 45% in both
         * directions. Example: l 40 and r 500 give a left of 28/540 and a right of 513/540. The
         * temporary copy is recycled unless scaling returned the same bitmap.
         */
        fun measure(bitmap: Bitmap, number: Int): ScanPage {
            val w = 540; val h = 756; val p = IntArray(w * h)
            Bitmap.createScaledBitmap(bitmap, w, h, true).apply { try { getPixels(p, 0, w, 0, 0, w, h) } finally { if (this !== bitmap) recycle() } }
            var l = w; var t = h; var r = 0; var b = 0
            for (y in 0 until h) for (x in 0 until w) {
                val c = p[y * w + x]
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 660) { if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y }
            }
            val crop = if (r - l > w * 0.45f && b - t > h * 0.45f) {
                RectF(max(0, l - 12) / w.toFloat(), max(0, t - 12) / h.toFloat(), min(w, r + 13) / w.toFloat(), min(h, b + 13) / h.toFloat())
            } else RectF(0f, 0f, 1f, 1f)
            // Ruled rows are looked for only for page numbers 4 to 847; other pages get null.
            return ScanPage(bitmap, crop, if (number in 4..847) detectRules(p) else null)
        }

        private fun detectRules(p: IntArray): FloatArray? {
            val w = 540; val h = 756
            val runs = IntArray(h)
            for (y in 65..685) { var run = 0; var total = 0; for (x in 48..492) { val c = p[y * w + x]; if (Color.red(c) + Color.green(c) + Color.blue(c) < 645) run++ else { if (run >= 48) total += run; run = 0 } }; if (run >= 48) total += run; runs[y] = total }
            // Prefer a local peak near the top of the ruled block; otherwise take the strongest row.
            val top = (90 downTo 80).firstOrNull { runs[it] >= 155 && runs[it] >= runs[it - 1] && runs[it] > runs[it + 1] }
                ?: (80..90).maxByOrNull { runs[it] } ?: return null
            val bottom = (665..673).maxByOrNull { runs[it] } ?: return null
            if (runs[top] < 155 || runs[bottom] < 155) return null
            val rows = FloatArray(14); rows[0] = top / h.toFloat(); rows[13] = bottom / h.toFloat()
            for (line in 1..12) {
                val expected = (top + (bottom - top) * line / 13f).roundToInt()
                val row = (expected - 6..expected + 6).maxByOrNull { runs[it] } ?: return null
                if (runs[row] < 145) return null
                rows[line] = row / h.toFloat()
            }
            return rows
        }

        /**
         * Reads xs as (x1, x2) pairs and numbers the words from 1 in the order given.
         */
        private fun addLine(board: ScanBoard, ayah: Int, y1: Float, y2: Float, vararg xs: Float) { for (i in 0 until xs.size / 2) board.add(ayah, i + 1, xs[i * 2], y1, xs[i * 2 + 1], y2) }
        private fun wordPairs(ayah: Int, first: Int, last: Int) = (first..last).map { ayah to it }
        /**
         * Edges run right to left, so word i spans edges[i + 1] to edges[i]. Example: edges 565
         * and 503 give word 5:1 from x 503 to 565.
         */
        private fun addMeasured(board: ScanBoard, y1: Int, y2: Int, list: List<Pair<Int, Int>>, edges: IntArray) {
            require(edges.size == list.size + 1)
            list.forEachIndexed { i, (ayah, word) -> board.add(ayah, word, edges[i + 1].toFloat(), y1.toFloat(), edges[i].toFloat(), y2.toFloat()) }
        }
    }
    /**
     * Fills hits in the 648 by 908 source space for pages 2, 3 and 4; each buildingPage change
     * must come before that page's boxes.
     */
    init {
        addLine(this, 1, 380f, 424f, 413f, 479f, 364f, 413f, 269f, 364f, 198f, 269f); add(1, 0, 173f, 383f, 200f, 413f)
        addLine(this, 2, 432f, 478f, 441f, 509f, 398f, 441f, 349f, 398f, 249f, 349f); add(2, 0, 218f, 442f, 246f, 474f); add(3, 1, 138f, 432f, 214f, 478f); add(3, 2, 406f, 486f, 510f, 531f); add(3, 0, 376f, 490f, 404f, 525f); addLine(this, 4, 486f, 531f, 298f, 374f, 245f, 298f, 165f, 245f); add(4, 0, 138f, 491f, 165f, 524f); addLine(this, 5, 539f, 583f, 450f, 510f, 372f, 450f, 306f, 372f, 174f, 306f); add(5, 0, 140f, 546f, 169f, 580f); addLine(this, 6, 592f, 637f, 426f, 510f, 344f, 426f, 232f, 344f); add(6, 0, 202f, 599f, 230f, 634f); add(7, 1, 137f, 591f, 200f, 639f); add(7, 2, 429f, 646f, 510f, 693f); add(7, 3, 327f, 646f, 429f, 693f); add(7, 4, 230f, 646f, 327f, 693f); add(7, 5, 143f, 646f, 214f, 693f); add(7, 6, 389f, 701f, 510f, 748f); add(7, 7, 304f, 701f, 389f, 748f); add(7, 8, 269f, 701f, 304f, 748f); add(7, 9, 169f, 701f, 269f, 748f); add(7, 0, 139f, 709f, 166f, 744f)
        buildingPage = 3
        add(1, 1, 458f, 431f, 505f, 474f); add(1, 0, 432f, 435f, 459f, 473f); add(2, 1, 379f, 431f, 432f, 474f); add(2, 2, 311f, 431f, 378f, 474f); add(2, 3, 281f, 431f, 311f, 474f); add(2, 4, 230f, 431f, 281f, 474f); add(2, 5, 151f, 431f, 208f, 474f); add(2, 6, 451f, 482f, 505f, 529f); add(2, 7, 343f, 482f, 450f, 529f); add(2, 0, 309f, 490f, 338f, 523f); add(3, 1, 236f, 482f, 305f, 529f); add(3, 2, 139f, 482f, 235f, 529f); add(3, 3, 418f, 536f, 507f, 580f); add(3, 4, 294f, 536f, 418f, 580f); add(3, 5, 209f, 536f, 294f, 580f); add(3, 6, 138f, 536f, 209f, 580f); add(3, 7, 396f, 589f, 508f, 637f); add(3, 8, 273f, 589f, 395f, 637f); add(3, 0, 238f, 598f, 265f, 631f); add(4, 1, 139f, 589f, 236f, 637f); add(4, 2, 412f, 644f, 508f, 691f); add(4, 3, 375f, 644f, 412f, 691f); add(4, 4, 316f, 644f, 375f, 691f); add(4, 5, 245f, 644f, 316f, 691f); add(4, 6, 205f, 644f, 245f, 691f); add(4, 7, 138f, 644f, 205f, 691f); add(4, 8, 478f, 697f, 508f, 745f); add(4, 9, 417f, 697f, 478f, 745f); add(4, 10, 278f, 697f, 391f, 745f); add(4, 11, 239f, 697f, 278f, 745f); add(4, 12, 168f, 697f, 239f, 745f); add(4, 0, 140f, 705f, 168f, 738f)
        buildingPage = 4
        // Word boxes between measured column edges, listed right to left.
        addMeasured(this, 105, 157, wordPairs(5, 1, 8) + (5 to 0), intArrayOf(565, 503, 465, 415, 375, 313, 233, 200, 110, 84))
        addMeasured(this, 160, 211, wordPairs(6, 1, 8), intArrayOf(565, 528, 467, 400, 342, 270, 155, 120, 84))
        addMeasured(this, 214, 265, wordPairs(6, 9, 11) + (6 to 0) + wordPairs(7, 1, 5), intArrayOf(565, 488, 460, 372, 342, 300, 268, 225, 145, 84))
        addMeasured(this, 267, 319, wordPairs(7, 6, 11), intArrayOf(565, 478, 421, 310, 230, 155, 84))
        addMeasured(this, 322, 373, listOf(7 to 12, 7 to 0) + wordPairs(8, 1, 6), intArrayOf(565, 493, 463, 407, 336, 296, 233, 169, 104))
        // Extends ayah 8 word 7 to the left margin, from x 84 to 104, beside the measured row.
        add(8, 7, 84f, 322f, 104f, 373f)
        addMeasured(this, 375, 427, wordPairs(8, 7, 11) + (8 to 0) + wordPairs(9, 1, 2), intArrayOf(565, 480, 431, 382, 350, 253, 223, 134, 84))
        addMeasured(this, 429, 480, wordPairs(9, 3, 10) + (9 to 0), intArrayOf(565, 499, 443, 400, 320, 280, 220, 172, 111, 84))
        addMeasured(this, 483, 534, wordPairs(10, 1, 8), intArrayOf(565, 534, 463, 402, 310, 273, 202, 145, 84))
        addMeasured(this, 536, 588, wordPairs(10, 9, 12) + (10 to 0) + wordPairs(11, 1, 4), intArrayOf(565, 505, 465, 388, 290, 261, 208, 165, 117, 84))
        addMeasured(this, 590, 642, wordPairs(11, 5, 11) + (11 to 0), intArrayOf(565, 490, 454, 386, 324, 274, 216, 110, 84))
        addMeasured(this, 644, 696, wordPairs(12, 1, 7) + listOf(12 to 0, 13 to 1), intArrayOf(565, 526, 483, 450, 327, 266, 243, 147, 118, 84))
        addMeasured(this, 698, 750, wordPairs(13, 2, 9), intArrayOf(565, 513, 472, 421, 358, 299, 229, 166, 84))
        addMeasured(this, 752, 803, wordPairs(13, 10, 17), intArrayOf(565, 520, 468, 381, 344, 299, 263, 164, 84))
    }
}
