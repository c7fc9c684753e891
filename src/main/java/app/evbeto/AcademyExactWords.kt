/*
 * Builds a word picker matched to a mushaf page and applies saved marks to it. load lists the
 * Arabic words of each ayah on the given page, matched either by the geometry asset or, for the
 * "indo" material, by a per-word page index, and then paints the marks onto those word cells.
 * Tapping a word styles it by mode, opens inspect to split it into letter and harakat cells, and
 * reports the choice through send as surah, ayah, word, character index and mark type. The words
 * map, keyed "surah:ayah:word", links the mark pass to the cells, and shownPage, shownMaterial and
 * signature let repeated load calls skip work.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * send receives surah, ayah, 1-based word number, a character index into the word text (-1 for a
 * whole-word tap) and the mark type.
 */
internal class AcademyExactWords(
    private val activity: Activity,
    parent: LinearLayout,
    private val send: (Int, Int, Int, Int, String) -> Unit,
) {
    private val repo by lazy { QuranRepository(activity) }
    private val geometry by lazy {
        // Only the first element of each ayah's array under "surahs" is read, and load compares it
        // with the requested page.
        JSONObject(activity.assets.open("mushaf_geometry.json").bufferedReader().use { it.readText() })
            .getJSONObject("surahs")
    }
    /**
     * Holds only the word cells placed for the current page, so marks for words on other pages
     * find no cell and are skipped.
     */
    private val words = linkedMapOf<String, TextView>()
    private val letters = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    private val signs = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    private val focus = StudioUI.text(activity, "Tap a word to inspect its letters and harakat", 15f, true, AcademyVisual.forest)
    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private var shownPage = 0
    private var shownMaterial = "default"

    // page -> ("surah:ayah" -> word numbers shown on that page)
    private val indoPageWords by lazy {
        // Each key is expected as "surah:ayah:word" with a page number as its value. For example,
        // "2:255:3" with value 7 would add word 3 to the set under page 7 and key "2:255".
        val raw = activity.assets.open("academy_materials/indo13_index.json").bufferedReader().use { it.readText() }
        val mapped = JSONObject(raw).getJSONObject("word_pages")
        HashMap<Int, MutableMap<String, MutableSet<Int>>>().apply {
            for (k in mapped.keys()) {
                val idx = k.lastIndexOf(':')
                // Keys with no colon, or a colon at the start, have no "surah:ayah" prefix and are
                // skipped.
                if (idx <= 0) continue
                val word = k.substring(idx + 1).toIntOrNull() ?: continue
                val page = mapped.optInt(k, -1)
                // Entries outside 2..862 are dropped, including values that are not ints, because
                // optInt returns -1 for them.
                if (page !in 2..862) continue
                getOrPut(page) { mutableMapOf() }.getOrPut(k.substring(0, idx)) { mutableSetOf() }.add(word)
            }
        }
    }

    /**
     * Holds the JSON text of the last applied marks array; clearing it forces the next load to
     * repaint.
     */
    private var signature = ""
    /**
     * Public tap style for words: "circle" and "underline" are used as given, and any other value
     * is treated as "select".
     */
    var mode = "select"

    init {
        parent.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        view.addView(StudioUI.text(activity, "Exact word selection \u00b7 page-matched Arabic text", 16f, true, AcademyVisual.forest))
        view.addView(focus)
        view.addView(letters); view.addView(signs)
        view.addView(content)
    }

    private fun mark(v: TextView, type: String) {
        // Only "underline" sets the underline flag; every other type clears it, so switching a
        // cell's mark removes an earlier underline.
        v.paintFlags = if (type == "underline") v.paintFlags or Paint.UNDERLINE_TEXT_FLAG else v.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        v.background = AcademyVisual.rounded(if (type == "circle") Color.WHITE else 0xFFF7EDCF.toInt(), if (type == "circle") 36 else 9, if (type == "circle") 0xFF008BD0.toInt() else 0xFFD6E3D9.toInt(), if (type == "circle") 2 else 1, activity)
    }

    private fun inspect(surah: Int, ayah: Int, word: Int, text: String, selected: Int = -1) {
        focus.text = "Word $word \u00b7 $text"
        letters.removeAllViews(); signs.removeAllViews()
        // Each match is either a letter together with its following combining marks or one
        // non-letter character, so a letter cell shows its harakat attached.
        Regex("\\p{L}\\p{M}*|[^\\p{L}]").findAll(text).forEach { match ->
            val cell = TextView(activity).apply {
                this.text = match.value; textSize = 25f; gravity = Gravity.CENTER; setTextColor(AcademyVisual.forest)
                background = AcademyVisual.rounded(0xFFE9F2E9.toInt(), 10, context = activity)
                setPadding(StudioUI.dp(activity, 7), StudioUI.dp(activity, 7), StudioUI.dp(activity, 7), StudioUI.dp(activity, 7))
                // The index sent is where the cluster starts in the word text, which is the same
                // value load passes back as selected.
                setOnClickListener { focus.text = "Selected letter \u00b7 ${match.value}"; mark(this, "circle"); send(surah, ayah, word, match.range.first, "select") }
            }
            letters.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = StudioUI.dp(activity, 3) })
            if (selected == match.range.first) mark(cell, "circle")
        }
        // Each listed sign becomes its own cell, and i is its position in the word text.
        text.withIndex().filter { it.value in listOf('\u064e', '\u0650', '\u064f', '\u0651', '\u0652', '\u064b', '\u064c', '\u064d') }.forEach { (i, sign) ->
            val cell = TextView(activity).apply {
                this.text = "\u25cc$sign"; textSize = 24f; gravity = Gravity.CENTER; setTextColor(AcademyVisual.teal)
                setOnClickListener { focus.text = "Selected harakat \u00b7 \u25cc$sign \u00b7 $text"; mark(this, "circle"); send(surah, ayah, word, i, "select") }
            }
            signs.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (selected == i) mark(cell, "circle")
        }
    }

    fun load(page: Int, marks: JSONArray, material: String = "default") {
        val isIndo = material == "indo"
        val indoWords = if (isIndo) indoPageWords[page] else null
        // The layout is rebuilt only when the page or material changes. Resetting signature here
        // makes sure marks are repainted onto the new cells.
        if (shownPage != page || shownMaterial != material) {
            shownPage = page; shownMaterial = material; signature = ""
            content.removeAllViews(); words.clear(); letters.removeAllViews(); signs.removeAllViews()
            (1..114).forEach { surah ->
                val ayat = geometry.optJSONObject(surah.toString()) ?: return@forEach
                for (ayah in 1..repo.ayat(surah).size) {
                    // In indo mode an ayah qualifies when any of its words is indexed on this
                    // page, so an ayah that crosses a page break appears on both pages with only
                    // its own words shown.
                    val pageMatch = if (isIndo) indoWords?.containsKey("$surah:$ayah") == true
                    else ayat.optJSONArray(ayah.toString())?.optInt(0) == page
                    if (!pageMatch) continue
                    val data = repo.ayah(surah, ayah) ?: continue
                    content.addView(StudioUI.text(activity, "${repo.title(surah)} \u00b7 $ayah", 12f, true, AcademyVisual.teal))
                    // This local list shadows the words field, which is why the cell map is
                    // written through this.words below. Tokens with no character in the two listed
                    // ranges are dropped before the words are numbered.
                    var words = data.original.trim().split(Regex("\\s+")).filter { it.any { ch -> ch in '\u0621'..'\u064a' || ch in '\u0671'..'\u06d3' } }
                    // The opening basmala of a surah is not counted as part of its first ayah
                    if (surah > 1 && surah != 9 && ayah == 1 && words.size >= 5 && words.first().startsWith("\u0628\u0650\u0633\u0652\u0645\u0650"))
                        // Dropping the first four tokens makes word numbers start after the
                        // basmala.
                        words = words.drop(4)
                    var row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
                    content.addView(row)
                    var placed = 0
                    words.forEachIndexed { i, w ->
                        val n = i + 1
                        // Skipped words keep their number n but do not count toward placed, so
                        // numbering stays tied to the ayah text while rows fill only with shown
                        // cells.
                        if (isIndo && indoWords?.get("$surah:$ayah")?.contains(n) != true) return@forEachIndexed
                        // The row wraps every three placed cells: cells 0 to 2 go in the first
                        // row, and when placed is 3 a new row starts.
                        if (placed > 0 && placed % 3 == 0) {
                            row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
                            content.addView(row)
                        }
                        val key = "$surah:$ayah:$n"
                        val cell = TextView(activity).apply {
                            text = w; textSize = 24f; textDirection = View.TEXT_DIRECTION_RTL; gravity = Gravity.CENTER; setTextColor(AcademyVisual.forest)
                            setPadding(StudioUI.dp(activity, 4), StudioUI.dp(activity, 10), StudioUI.dp(activity, 4), StudioUI.dp(activity, 10))
                            background = AcademyVisual.rounded(0xFFF3F7F2.toInt(), 9, context = activity)
                            setOnClickListener {
                                // The style applied on tap stays until a load with a different
                                // marks array resets every cell.
                                val markType = if (mode in listOf("circle", "underline")) mode else "select"
                                mark(this, markType); inspect(surah, ayah, n, w); send(surah, ayah, n, -1, markType)
                            }
                        }
                        placed++
                        this.words[key] = cell
                        row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = StudioUI.dp(activity, 4); bottomMargin = StudioUI.dp(activity, 4) })
                    }
                }
            }
        }
        // Marks are compared by their serialized text, so an identical array makes no repaint and
        // no inspect call.
        val next = marks.toString()
        if (signature == next) return
        signature = next
        words.values.forEach { w ->
            w.paintFlags = w.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            w.background = AcademyVisual.rounded(0xFFF3F7F2.toInt(), 9, context = activity)
        }
        var latest: JSONObject? = null
        for (i in 0 until marks.length()) {
            val mark = marks.optJSONObject(i) ?: continue
            val c = mark.optJSONObject("coordinates") ?: continue
            // Marks without a word coordinate, such as ayah-level ones, are ignored here.
            if (!c.has("word")) continue
            val view = words["${c.optInt("surah")}:${c.optInt("ayah")}:${c.optInt("word")}"] ?: continue
            // latest ends up as the last mark in array order that matched a shown cell.
            mark(view, mark.optString("annotation_type")); latest = c
        }
        latest?.let { c ->
            words["${c.optInt("surah")}:${c.optInt("ayah")}:${c.optInt("word")}"]?.let {
                // char_index defaults to -1, which matches no letter or sign cell, so a whole-word
                // mark opens inspect without circling anything.
                inspect(c.optInt("surah"), c.optInt("ayah"), c.optInt("word"), it.text.toString(), c.optInt("char_index", -1))
            }
        }
    }
}
