/*
 * Renders one page of a bundled PDF book into an ImageView on a single background thread. render
 * picks the file from the material name, copies it from assets into app storage on first use,
 * keeps the PdfRenderer open between calls and posts the finished bitmap to the UI thread. A
 * ticket counter, bumped by render, hide and destroy, lets each stage drop work that a newer
 * request or closing has replaced.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors

class AcademySharedBook(
    private val owner: Activity,
    private val ratioChanged: (Float) -> Unit,
    private val error: (String) -> Unit,
) {
    val view = ImageView(owner).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE); contentDescription = "Teacher's selected original book page"; visibility = View.GONE
    }
    /**
     * One worker thread serialises every use of doc, because PdfRenderer allows only one open page
     * at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var doc: PdfRenderer? = null
    private var opened = ""
    private var bitmap: Bitmap? = null
    // Bumped on every request so results of outdated renders are discarded.
    @Volatile private var ticket = 0
    @Volatile private var closed = false

    fun render(material: String, page: Int) {
        val file = if (material == "indo") "quran_13_line.pdf" else "noorani_qaidah.pdf"; val render = ++ticket
        executor.execute {
            try {
                if (closed || render != ticket) return@execute
                if (opened != file || doc == null) {
                    doc?.close(); doc = null; opened = ""
                    val dir = File(owner.filesDir, "teaching_materials").apply { mkdirs() }
                    val final = File(dir, file)
                    // A missing file, or one under 1,000 bytes, is treated as an incomplete copy;
                    // it is rewritten through a .part file and then renamed, so the final name
                    // never points at a half-written copy.
                    if (!final.isFile || final.length() < 1_000L) {
                        val partial = File(dir, "$file.class.part")
                        owner.assets.open("academy_materials/$file").use { source -> partial.outputStream().use { target -> source.copyTo(target) } }
                        check(partial.renameTo(final))
                        if (final.isFile) partial.delete()
                    }
                    val descriptor = ParcelFileDescriptor.open(final, ParcelFileDescriptor.MODE_READ_ONLY)
                    doc = try { PdfRenderer(descriptor) } catch (e: Throwable) { descriptor.close(); throw e }; opened = file
                }
                val renderer = doc ?: return@execute
                if (closed || render != ticket) return@execute
                // Callers count pages from 1, so page 1 opens index 0.
                val pdf = renderer.openPage(page - 1)
                val bmp: Bitmap
                val ratio: Float
                try {
                    ratio = pdf.height.toFloat() / pdf.width
                    // The longer side is scaled to 2,200 px; a 600 by 800 page gets a scale of
                    // 2.75, a 1650 by 2200 bitmap and a ratio of 1.33.
                    val scale = 2_200f / maxOf(pdf.width, pdf.height)
                    bmp = Bitmap.createBitmap((pdf.width * scale).toInt().coerceAtLeast(1), (pdf.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    bmp.eraseColor(Color.WHITE); pdf.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                } finally { pdf.close() }
                owner.runOnUiThread {
                    if (closed || render != ticket) { bmp.recycle(); return@runOnUiThread }
                    val previous = bitmap; bitmap = bmp
                    // The old bitmap is recycled only after the view holds the new one.
                    ratioChanged(ratio); view.setImageBitmap(bitmap); previous?.recycle()
                }
            } catch (e: Throwable) { owner.runOnUiThread { if (!closed && render == ticket) error("Shared book page unavailable: ${e.javaClass.simpleName}") } }
        }
    }

    fun hide() { ++ticket; view.visibility = View.GONE }
    /**
     * Closing the renderer is queued on the worker so it runs after any render already in
     * progress; shutdown still lets that queued task run.
     */
    fun destroy() { closed = true; ++ticket; view.setImageDrawable(null); bitmap?.recycle(); bitmap = null; executor.execute { doc?.close(); doc = null }; executor.shutdown() }
}
