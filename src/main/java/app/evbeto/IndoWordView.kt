/*
 * Renders one page of the word-by-word JSON as right-to-left lines of tappable word spans in a
 * scrolling column, and highlights words on request. page() rebuilds the column and records each
 * word's line view and character range in words. focus() uses those ranges to lay background spans
 * and keeps each one in marks, so the next focus call can strip them first. message() clears both
 * lists along with the views, so a later focus finds nothing. page() must run before focus() for
 * any highlight to appear.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Text word view of one Indo-Pak page (IndoPakReaderPanel's "Word view"). A page of
 * academy_materials/indo-word-view.json is a list of lines; each line lists its words as
 * [surah, ayah, word, text], where word 0 is the ayah-end marker. Tapping a word calls
 * onTap(surah, ayah, word); tapping a marker calls onTap(surah, ayah, 0).
 */
class IndoWordView(private val activity: Activity, private val onTap: (Int, Int, Int) -> Unit) : ScrollView(activity) {
    /**
     * Holds the half-open character range [start, end) of one word inside its line's spannable
     * text, so focus can re-span the word without searching the text.
     */
    private class Word(val surah: Int, val ayah: Int, val word: Int, val line: TextView, val start: Int, val end: Int)

    private val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(24)) }
    /**
     * Every word of the current page, in reading order across all lines.
     */
    private val words = mutableListOf<Word>()
    /**
     * Spans currently laid by focus, each paired with the text that holds it so it can be removed
     * later.
     */
    private val marks = mutableListOf<Pair<Spannable, Any>>()

    init {
        setBackgroundColor(0xFFFFFBF0.toInt())
        addView(column, LayoutParams(-1, -2))
    }

    private fun dp(value: Int) = StudioUI.dp(activity, value)

    fun message(text: String) {
        words.clear(); marks.clear(); column.removeAllViews()
        column.addView(StudioUI.text(activity, text, 14f, false, AcademyVisual.muted).apply { gravity = Gravity.CENTER; setPadding(dp(8), dp(30), dp(8), dp(30)) })
    }

    fun page(data: JSONObject, number: Int) {
        val lines = data.getJSONObject("pages").optJSONArray(number.toString())
        // A missing page key or an empty line list falls back to message(), which also clears the
        // previous page.
        if (lines == null || lines.length() == 0) { message("Word view has no words for page $number."); return }
        // The lists are cleared together with the views, so no stale Word entry points at a
        // detached line.
        words.clear(); marks.clear(); column.removeAllViews()
        column.addView(StudioUI.text(activity, "Indo-Pak · Page $number · Tap a word", 12f, true, AcademyVisual.forest).apply { gravity = Gravity.CENTER })
        for (i in 0 until lines.length()) {
            val items = lines.getJSONArray(i)
            val line = TextView(activity).apply {
                textSize = 24f; setTextColor(AcademyVisual.text); gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_RTL
                // LinkMovementMethod is what delivers touches to the ClickableSpans; the
                // transparent highlight colour hides the pressed tint.
                setPadding(0, dp(4), 0, dp(4)); movementMethod = LinkMovementMethod.getInstance(); highlightColor = Color.TRANSPARENT
            }
            val text = SpannableStringBuilder()
            for (j in 0 until items.length()) {
                val item = items.getJSONArray(j)
                val surah = item.getInt(0); val ayah = item.getInt(1); val word = item.getInt(2)
                // Words are joined by single spaces, and start is taken after the space, so the
                // space is not clickable: a first word "ab" spans 0..2 and the next word starts at
                // 3.
                if (text.isNotEmpty()) text.append(' ')
                val start = text.length
                text.append(item.getString(3))
                text.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onTap(surah, ayah, word)
                    override fun updateDrawState(paint: TextPaint) { paint.isUnderlineText = false }
                }, start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Ayah-end markers (word 0) get their own text colour on top of the click span.
                if (word == 0) text.setSpan(ForegroundColorSpan(0xFF9A7A2A.toInt()), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                words += Word(surah, ayah, word, line, start, text.length)
            }
            // BufferType.SPANNABLE keeps line.text a Spannable, which focus casts to and adds
            // spans to later.
            line.setText(text, TextView.BufferType.SPANNABLE)
            column.addView(line, LinearLayout.LayoutParams(-1, -2))
        }
        // Each newly built page starts scrolled to the top.
        scrollTo(0, 0)
    }

    /** Marks the word (word 0: the whole ayah) on this page and, with [scroll], brings it into view. */
    fun focus(surah: Int, ayah: Int, word: Int, scroll: Boolean) {
        // The old highlights are removed first, so only the latest focus shows.
        marks.forEach { (text, span) -> text.removeSpan(span) }
        marks.clear()
        // Word 0 matches every entry of the ayah, including its marker: focus(2,5,0,…) marks all
        // entries of surah 2 ayah 5, while focus(2,5,3,…) marks only word 3.
        val hits = words.filter { it.surah == surah && it.ayah == ayah && (word == 0 || it.word == word) }
        for (hit in hits) {
            val text = hit.line.text as Spannable
            val span = BackgroundColorSpan(if (word == 0) 0xFFE4EFE3.toInt() else 0xFFFFDE82.toInt())
            text.setSpan(span, hit.start, hit.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            marks += text to span
        }
        val first = hits.firstOrNull() ?: return
        // The scroll is posted so that a line built by a fresh page() has its layout; if the
        // layout is still null, the scroll is skipped.
        if (scroll) post {
            val layout = first.line.layout ?: return@post
            // y is the line's top inside the column plus the top of the text row holding the
            // word's first character; the scroll puts it a third of the way down, clamped at 0.
            // For example, y=900 with height 1200 scrolls to 500.
            val y = first.line.top + layout.getLineTop(layout.getLineForOffset(first.start))
            smoothScrollTo(0, (y - height / 3).coerceAtLeast(0))
        }
    }
}
