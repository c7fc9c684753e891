/*
 * Draws one of a fixed set of outline icons in a single colour, chosen by the kind string. onDraw
 * maps a 48-unit square grid onto the view and then strokes the shapes for that kind. It uses
 * small helpers for lines, rounded rectangles and open polylines, all sharing one Paint. A kind
 * not listed in the when draws nothing. Only the qaida icon changes the paint, switching it to
 * fill to draw a glyph.
 */
package app.evbeto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class AcademyTeachingIcon(context: Context, private val kind: String, private val ink: Int) : View(context) {
    /**
     * Stroke width is in grid units, so at scale 2 the stroke is 3.8 pixels wide. Round caps and
     * joins soften the polyline corners.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        style = Paint.Style.STROKE
        strokeWidth = 1.9f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A 96x144 view gives side 96, a shift of (0, 24) and a scale of 2, so grid point (24, 24)
        // lands at pixel (48, 72).
        val side = minOf(width, height).toFloat()
        // The view has no size before layout, so there is nothing to draw.
        if (side <= 0f) return
        // This is paired with restore at the end, so the translate and scale do not carry into
        // later drawing on the same canvas.
        canvas.save()
        // Icons are drawn on a 48x48 grid, centred and scaled to the view's shorter side.
        canvas.translate((width - side) / 2f, (height - side) / 2f)
        val scale = side / 48f
        canvas.scale(scale, scale)
        when (kind) {
            "home" -> {
                path(canvas, 7f, 23f, 24f, 9f, 41f, 23f)
                path(canvas, 12f, 22f, 12f, 41f, 36f, 41f, 36f, 22f)
                roundRect(canvas, 20f, 30f, 28f, 41f, 1f)
            }
            "batches" -> {
                // path leaves its outline open, so the folder shape repeats its start point (7,
                // 16) at the end.
                path(canvas, 7f, 16f, 7f, 37f, 41f, 37f, 41f, 16f, 25f, 16f, 21f, 10f, 7f, 10f, 7f, 16f)
                line(canvas, 24f, 21f, 24f, 32f); line(canvas, 18.5f, 26.5f, 29.5f, 26.5f)
            }
            "students" -> {
                canvas.drawCircle(24f, 16f, 6f, paint)
                // A start angle of 180 with a 180-degree sweep strokes the upper half of the oval,
                // not joined to its centre, which forms the shoulders under each head.
                canvas.drawArc(RectF(12f, 25f, 36f, 47f), 180f, 180f, false, paint)
                canvas.drawCircle(9f, 20f, 4f, paint)
                canvas.drawCircle(39f, 20f, 4f, paint)
                canvas.drawArc(RectF(2f, 27f, 16f, 41f), 180f, 180f, false, paint)
                canvas.drawArc(RectF(32f, 27f, 46f, 41f), 180f, 180f, false, paint)
            }
            "student_add" -> {
                canvas.drawCircle(18f, 17f, 6f, paint)
                canvas.drawArc(RectF(5f, 27f, 31f, 43f), 180f, 180f, false, paint)
                line(canvas, 37f, 22f, 37f, 39f); line(canvas, 29f, 30f, 45f, 30f)
            }
            "student_manage" -> {
                canvas.drawCircle(20f, 14f, 6f, paint)
                canvas.drawArc(RectF(7f, 25f, 33f, 40f), 180f, 180f, false, paint)
                path(canvas, 32f, 32f, 36f, 36f, 44f, 27f)
            }
            "teacher_add" -> {
                canvas.drawCircle(19f, 16f, 6f, paint)
                canvas.drawArc(RectF(5f, 25f, 31f, 43f), 180f, 180f, false, paint)
                line(canvas, 37f, 22f, 37f, 39f); line(canvas, 29f, 30.5f, 45f, 30.5f)
            }
            "teacher_manage" -> {
                canvas.drawCircle(20f, 15f, 5f, paint)
                canvas.drawArc(RectF(8f, 24f, 32f, 39f), 180f, 180f, false, paint)
                roundRect(canvas, 29f, 27f, 43f, 41f)
                line(canvas, 32f, 33f, 40f, 33f)
            }
            "classes" -> {
                roundRect(canvas, 9f, 12f, 39f, 39f)
                line(canvas, 9f, 20f, 39f, 20f); line(canvas, 16f, 8f, 16f, 16f); line(canvas, 32f, 8f, 32f, 16f)
                path(canvas, 17f, 30f, 22f, 35f, 32f, 25f)
            }
            "marks" -> {
                roundRect(canvas, 9f, 10f, 39f, 39f)
                line(canvas, 15f, 31f, 15f, 23f); line(canvas, 23f, 31f, 23f, 15f); line(canvas, 31f, 31f, 31f, 20f)
                line(canvas, 13f, 36f, 35f, 36f)
            }
            "quran" -> {
                // The two pages meet at the spine at x = 24. Each half runs out along a curved
                // top, down the outer edge and back along a curved bottom.
                val book = Path().apply {
                    moveTo(24f, 15f); cubicTo(17f, 9f, 11f, 9f, 5f, 11f); lineTo(5f, 34f); cubicTo(12f, 32f, 18f, 34f, 24f, 39f)
                    cubicTo(30f, 34f, 36f, 32f, 43f, 34f); lineTo(43f, 11f); cubicTo(37f, 9f, 31f, 9f, 24f, 15f); close()
                }
                canvas.drawPath(book, paint)
                line(canvas, 24f, 15f, 24f, 39f)
                line(canvas, 10f, 19f, 18f, 21f); line(canvas, 30f, 21f, 38f, 19f)
                line(canvas, 10f, 25f, 18f, 27f); line(canvas, 30f, 27f, 38f, 25f)
            }
            "qaida" -> {
                roundRect(canvas, 8f, 7f, 40f, 41f, 5f)
                line(canvas, 14f, 13f, 34f, 13f)
                // Only the style is put back after the glyph. textSize and textAlign stay on the
                // shared paint, and the stroked shapes do not use them.
                val previous = paint.style
                paint.style = Paint.Style.FILL
                paint.textSize = 25f
                paint.textAlign = Paint.Align.CENTER
                // Centre alignment puts the glyph's horizontal middle at x = 24, with its baseline
                // at y = 33.
                canvas.drawText("ب", 24f, 33f, paint)
                paint.style = previous
            }
            "messages" -> {
                roundRect(canvas, 7f, 9f, 39f, 33f, 6f)
                path(canvas, 13f, 33f, 13f, 40f, 22f, 33f)
                line(canvas, 14f, 19f, 32f, 19f); line(canvas, 14f, 25f, 27f, 25f)
            }
            "security" -> {
                // The shield outline closes by returning to the top point (24, 5).
                path(canvas, 24f, 5f, 39f, 11f, 38f, 28f, 34f, 37f, 24f, 44f, 14f, 37f, 10f, 28f, 9f, 11f, 24f, 5f)
                path(canvas, 17f, 25f, 22f, 30f, 31f, 20f)
            }
            "password" -> {
                roundRect(canvas, 11f, 22f, 37f, 41f, 4f)
                // The upper half of a 14 by 22 oval forms the shackle. Its ends at y = 20 sit just
                // above the body's top edge at 22.
                canvas.drawArc(RectF(17f, 9f, 31f, 31f), 180f, 180f, false, paint)
                canvas.drawCircle(24f, 31f, 2f, paint); line(canvas, 24f, 33f, 24f, 36f)
            }
            "assignments" -> {
                roundRect(canvas, 10f, 9f, 38f, 42f)
                roundRect(canvas, 18f, 5f, 30f, 14f, 2f)
                line(canvas, 16f, 22f, 20f, 26f); line(canvas, 20f, 26f, 28f, 18f); line(canvas, 17f, 33f, 32f, 33f)
            }
            "logout" -> {
                roundRect(canvas, 7f, 10f, 29f, 41f)
                line(canvas, 19f, 25f, 44f, 25f); path(canvas, 35f, 17f, 44f, 25f, 35f, 33f)
            }
            "close" -> { line(canvas, 13f, 13f, 35f, 35f); line(canvas, 35f, 13f, 13f, 35f) }
        }
        canvas.restore()
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) = canvas.drawLine(x1, y1, x2, y2, paint)
    /**
     * The corner radius defaults to 3 grid units when a shape passes none.
     */
    private fun roundRect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float = 3f) =
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    private fun path(canvas: Canvas, vararg points: Float) {
        // The values are read as x, y pairs: the first pair is a moveTo and each later pair a
        // lineTo. At least one pair is needed, and a trailing unpaired value would put
        // points[index + 1] out of range.
        val path = Path().apply { moveTo(points[0], points[1]); for (index in 2 until points.size step 2) lineTo(points[index], points[index + 1]) }
        canvas.drawPath(path, paint)
    }
}
