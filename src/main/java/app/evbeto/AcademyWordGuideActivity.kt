/*
 * Builds a scrollable lesson screen for one Mushaf page. It finds every ayah whose first page
 * entry in the bundled geometry file equals the requested page. Each ayah's Arabic text is shown,
 * then split into tappable word chips laid out four to a row. All views are built once in render,
 * and chip clicks change only the shared tapped label and the chip that was tapped.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class AcademyWordGuideActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra defaults to page 1, and out-of-range values are clamped, so 0 shows page
        // 1 and 700 shows page 604.
        render(intent.getIntExtra("page", 1).coerceIn(1, 604))
    }

    private fun render(page: Int) {
        val root = StudioUI.page(this, "Word-by-Word Quran", "Original Uthmani text · Mushaf page $page")
        val notice = StudioUI.card(this, root)
        notice.addView(StudioUI.text(this, "Page $page · Tap a Word", 20f, true, AcademyVisual.forest))
        notice.addView(StudioUI.text(this, "Teaching guide from the same verified Quran text and Mushaf page references. Tap words to focus your lesson.", 13f, false, AcademyVisual.muted))
        // Kept in a local so every word chip's click handler below can rewrite this one label.
        val tapped = StudioUI.text(this, "Select any Arabic word below", 19f, true, AcademyVisual.teal)
        notice.addView(tapped)
        StudioUI.button(this, notice, "Open Full Quran Word Practice", false) {
            startActivity(Intent(this, ReciterStudioActivity::class.java))
        }

        val repository = QuranRepository(this)
        // The whole geometry file is parsed on every render, and use closes the reader even if
        // parsing throws. Only its surahs object is kept, keyed by surah number as a string.
        val geometry = assets.open("mushaf_geometry.json").bufferedReader().use {
            JSONObject(it.readText()).getJSONObject("surahs")
        }
        var ayahCount = 0
        // Finding a page's ayat means scanning every surah and every ayah and comparing page
        // numbers.
        for (surahNumber in 1..114) {
            val pages = geometry.optJSONObject(surahNumber.toString()) ?: continue
            val ayat = repository.ayat(surahNumber)
            for (ayahNumber in 1..ayat.size) {
                // The first element of each ayah's array is taken as its page. A missing key or
                // element yields -1, which never equals a page in 1..604, so that ayah is skipped.
                val ayahPage = pages.optJSONArray(ayahNumber.toString())?.optInt(0, -1) ?: -1
                if (ayahPage != page) continue
                val ayah = repository.ayah(surahNumber, ayahNumber) ?: continue
                ayahCount++
                val card = StudioUI.card(this, root)
                card.addView(StudioUI.text(this, "Surah ${repository.title(surahNumber)} · Ayah $ayahNumber", 13.5f, true, AcademyVisual.forest))
                card.addView(TextView(this).apply {
                    text = ayah.original
                    textSize = 25f
                    setTextColor(AcademyVisual.text)
                    textDirection = View.TEXT_DIRECTION_RTL
                    gravity = Gravity.RIGHT
                    setPadding(0, StudioUI.dp(this@AcademyWordGuideActivity, 12), 0, StudioUI.dp(this@AcademyWordGuideActivity, 10))
                })
                // The text is trimmed, split on runs of whitespace, and blanks are dropped, so an
                // empty text yields no chips rather than one empty chip.
                val words = ayah.original.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
                val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                card.addView(grid)
                var row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.RIGHT
                }
                grid.addView(row)
                // Words are laid out four per row.
                words.forEachIndexed { index, word ->
                    if (index > 0 && index % 4 == 0) row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.RIGHT
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { topMargin = StudioUI.dp(this@AcademyWordGuideActivity, 7) }
                        grid.addView(this)
                    }
                    val chip = TextView(this).apply {
                        text = word
                        textSize = 22f
                        textDirection = View.TEXT_DIRECTION_RTL
                        gravity = Gravity.CENTER
                        setTextColor(AcademyVisual.forest)
                        setPadding(StudioUI.dp(this@AcademyWordGuideActivity, 5), StudioUI.dp(this@AcademyWordGuideActivity, 7), StudioUI.dp(this@AcademyWordGuideActivity, 5), StudioUI.dp(this@AcademyWordGuideActivity, 7))
                        background = AcademyVisual.rounded(Color.rgb(244, 249, 242), 9, Color.rgb(217, 231, 216), 1, this@AcademyWordGuideActivity)
                        isClickable = true
                        setOnClickListener {
                            // Word numbers are shown 1-based. Only this chip is recolored, and
                            // nothing here resets chips that were tapped earlier.
                            tapped.text = "Surah $surahNumber · Ayah $ayahNumber · Word ${index + 1}: $word"
                            setTextColor(Color.WHITE)
                            background = AcademyVisual.rounded(AcademyVisual.forest, 9, context = this@AcademyWordGuideActivity)
                        }
                    }
                    // A zero width with weight 1 gives every chip in a row an equal share of its
                    // width, so the chips in a short last row are wider.
                    row.addView(chip, LinearLayout.LayoutParams(0, StudioUI.dp(this, 72), 1f).apply { marginEnd = StudioUI.dp(this@AcademyWordGuideActivity, 4) })
                }
            }
        }
        // This card appears only when no ayah matched, for example when the geometry file has no
        // entry for this page.
        if (ayahCount == 0) StudioUI.card(this, root).addView(StudioUI.text(this, "No verse metadata found for this page. Open the full Quran Reader instead.", 14f))
        val tools = StudioUI.card(this, root)
        tools.addView(StudioUI.text(this, "This page lists Arabic words only. For exact word timing, translations and Sheikh recitation, use the original Quran Reader.", 12f, false, AcademyVisual.muted))
        StudioUI.button(this, tools, "Back to Classroom", false) { finish() }
    }
}
