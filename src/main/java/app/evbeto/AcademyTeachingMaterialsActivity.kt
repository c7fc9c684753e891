package app.evbeto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The teaching books, page by page. category "quran" (teacher tile) offers the Indo-Pak 13-line book and the Quran
 * Reader, "qaida" the Noorani Qaidah and the interactive Qaida course; "qaida" and guest_materials (students, the
 * public Qaida screen, noorani assignments, no sign-in needed) open the original Noorani Qaidah at start_pdf_page. AcademySharedBook renders a page; MaterialPageView shows it
 * with zoom and pan.
 */
class AcademyTeachingMaterialsActivity : Activity() {
    private lateinit var book: AcademySharedBook
    private lateinit var pageView: MaterialPageView
    private lateinit var heading: TextView
    private lateinit var status: TextView
    private var material = "noorani"
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val guest = intent.getBooleanExtra("guest_materials", false)
        val quran = !guest && intent.getStringExtra("category") == "quran"
        val root = StudioUI.page(
            this,
            if (quran) "Quran Materials" else "Qaida Materials",
            if (guest) "Original Noorani Qaidah · Complete book · Offline" else if (quran) "Indo-Pak or default Quran" else "Noorani Qaidah · Original book",
        )
        val books = StudioUI.card(this, root)
        books.addView(StudioUI.text(this, "Teaching Books", 19f, true, AcademyVisual.forest))
        if (quran) {
            StudioUI.button(this, books, "Indo-Pak 13-line Quran", false) { show("indo", 1) }
            StudioUI.button(this, books, "Default Quran · Quran Reader", false) {
                startActivity(Intent(this, ReciterStudioActivity::class.java))
            }
        } else {
            StudioUI.button(this, books, "Noorani Qaidah · Original book", false) { show("noorani", 1) }
            if (!guest) StudioUI.button(this, books, "Interactive Qaida", false) { startActivity(Intent(this, QaidaActivity::class.java)) }
        }
        val card = StudioUI.card(this, root)
        heading = StudioUI.text(this, "", 17f, true, AcademyVisual.forest)
        card.addView(heading)
        book = AcademySharedBook(this, { _ ->
            // The book puts the new page into its own view right after reporting the ratio. That view is never
            // attached, and a post on it would wait for that, so the hand-over is posted on the page view shown.
            pageView.post {
                val shown = (book.view.drawable as? BitmapDrawable)?.bitmap ?: return@post
                if (!shown.isRecycled) pageView.setPage(shown.copy(Bitmap.Config.ARGB_8888, false))
                status.text = "Pinch or use Zoom to read closely"
            }
        }, { status.text = it })
        pageView = MaterialPageView(this)
        card.addView(pageView, LinearLayout.LayoutParams(-1, StudioUI.dp(this, 470)))
        val turn = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(turn)
        listOf("‹ Previous" to { show(material, page - 1) }, "Fit" to { pageView.fit() },
            "Zoom +" to { pageView.zoomBy(1.5f) }, "Next ›" to { show(material, page + 1) }).forEach { (label, action) ->
            StudioUI.button(this, turn, label, false) { action() }.layoutParams =
                LinearLayout.LayoutParams(0, StudioUI.dp(this, 48), 1f).apply { marginEnd = StudioUI.dp(this@AcademyTeachingMaterialsActivity, 4) }
        }
        status = StudioUI.text(this, "", 13f, false, AcademyVisual.muted)
        card.addView(status)
        StudioUI.button(this, root, "Back", false) { finish() }
        if (quran) show("indo", 1) else show("noorani", intent.getIntExtra("start_pdf_page", 1))
    }

    private fun show(book: String, number: Int) {
        if (number < 1) return
        material = book; page = number
        heading.text = "${if (book == "indo") "Indo-Pak 13-line Quran" else "Noorani Qaidah"} · Page $number"
        status.text = "Opening page $number…"
        this.book.render(book, number)
    }

    override fun onDestroy() {
        book.destroy()
        super.onDestroy()
    }
}
