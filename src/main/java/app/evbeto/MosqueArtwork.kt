/*
 * Draws a decorative mosque silhouette under a night sky entirely from shapes, with no bitmaps.
 * Every coordinate is in a fixed 420×220 design space that onDraw scales to the view's current
 * size. One shared Paint is recoloured before each shape, and later shapes paint over earlier
 * ones.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Compact, resolution-independent mosque watermark. */
class MosqueArtwork(activity: Activity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        // A view that has not been laid out has zero size, and returning here avoids a zero scale.
        if (w <= 0f || h <= 0f) return
        // Scaling x and y separately stretches the picture to the view's aspect ratio. This save
        // is undone by the restore at the end.
        canvas.save(); canvas.scale(w / 420f, h / 220f); paint.style = Paint.Style.FILL

        // Soft star field of 7 points.
        repeat(7) { index ->
            paint.color = Color.argb(52, 250, 210, 133)
            // Stars step 30 units to the right and cycle through three heights. For example, index
            // 4 lands at (350, 49) with radius 2.4, and odd indices get the smaller radius.
            canvas.drawCircle(230f + index * 30f, 35f + (index % 3) * 14f, if (index % 2 == 0) 2.4f else 1.4f, paint)
        }
        paint.color = Color.argb(100, 243, 208, 126); canvas.drawCircle(335f, 48f, 12f, paint)
        // This opaque circle is shifted 5 units right and up, so it covers most of the first
        // circle and leaves a crescent.
        paint.color = Color.rgb(14, 77, 67); canvas.drawCircle(340f, 43f, 11f, paint)

        paint.color = Color.argb(95, 206, 184, 127); canvas.drawRect(245f, 153f, 424f, 225f, paint)
        val dome = Path().apply {
            moveTo(264f, 153f); cubicTo(271f, 100f, 297f, 108f, 311f, 86f)
            cubicTo(323f, 108f, 356f, 105f, 364f, 153f); close()
        }
        paint.color = Color.argb(150, 235, 207, 147); canvas.drawPath(dome, paint)
        paint.color = Color.argb(180, 245, 212, 132); canvas.drawRect(310f, 72f, 312f, 91f, paint); canvas.drawCircle(311f, 69f, 3f, paint)

        for (cx in floatArrayOf(260f, 379f)) {
            paint.color = Color.argb(114, 223, 196, 133)
            canvas.drawOval(cx - 17f, 131f, cx + 17f, 165f, paint)
            canvas.drawRect(cx - 18f, 151f, cx + 18f, 215f, paint)
        }
        for (cx in floatArrayOf(238f, 403f)) {
            paint.color = Color.argb(158, 241, 210, 145)
            // Each minaret is a shaft crossed by two wider bands, topped by a pointed cap and a
            // thin spire.
            canvas.drawRect(cx - 6f, 78f, cx + 6f, 207f, paint); canvas.drawRect(cx - 11f, 97f, cx + 11f, 103f, paint); canvas.drawRect(cx - 10f, 135f, cx + 10f, 140f, paint)
            val top = Path().apply { moveTo(cx - 7f, 78f); lineTo(cx, 60f); lineTo(cx + 7f, 78f); close() }
            canvas.drawPath(top, paint); canvas.drawRect(cx - .9f, 51f, cx + .9f, 62f, paint)
        }
        paint.color = Color.argb(160, 13, 73, 64)
        floatArrayOf(283f, 310f, 339f, 371f, 398f).forEach { x -> canvas.drawRoundRect(x - 7f, 170f, x + 7f, 207f, 7f, 7f, paint) }
        canvas.restore()
    }
}
