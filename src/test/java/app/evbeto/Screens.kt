package app.evbeto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Helpers to look at and use a screen under Robolectric: visible texts, views by text, waiting, a PNG. */
object Screens {
    fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out += "${v.javaClass.simpleName}: ${v.text}"
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** The first shown view whose text is [text] exactly, or contains it when [partial]. */
    fun find(v: View, text: String, partial: Boolean = false): View? {
        if (!v.isShown) return null
        if (v is TextView && (v.text.toString() == text || partial && v.text.contains(text))) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text, partial)?.let { return it }
        return null
    }

    /** Runs the main looper, in Robolectric's clock and in real time, so that worker threads can answer. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the main looper until [done] holds or [millis] pass; returns whether it holds. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            idle(20)
        }
        return true
    }

    /** The view drawn over white, its pixels row by row (at least 1×1); needs @GraphicsMode(NATIVE). */
    fun pixels(v: View): IntArray {
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        v.draw(Canvas(bmp))
        return IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    }

    /** Whether the view draws a colour besides white and its own [ground], as a page's print. */
    fun inked(v: View, ground: Int = Color.WHITE) = pixels(v).any { it != Color.WHITE && it != ground }

    /** Draws the activity's decor view into a bitmap; needs @GraphicsMode(NATIVE) to show real pixels. */
    fun savePng(activity: Activity, file: File): Bitmap {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}
