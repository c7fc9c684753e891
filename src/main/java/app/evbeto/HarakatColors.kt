package app.evbeto

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

/**
 * Optional visual layer over Quran text. It changes only display
 * color, never the underlying characters.
 */
object HarakatColors {
    /**
     * Always returns a new builder with the same text. When disabled, it has no spans.
     */
    fun styled(source: String, enabled: Boolean): SpannableStringBuilder {
        val result = SpannableStringBuilder(source)
        if (!enabled) return result

        for (index in source.indices) {
            val color = when (source[index]) {
                'َ', 'ً' -> Color.rgb(203, 101, 37)      // fatḥa / tanwīn fatḥ
                'ِ', 'ٍ' -> Color.rgb(31, 101, 187)     // kasra / tanwīn kasr
                'ُ', 'ٌ' -> Color.rgb(122, 63, 176)     // ḍamma / tanwīn ḍamm
                '\u0652', '\u06E1' -> Color.rgb(14, 131, 119) // sukūn forms
                'ّ' -> Color.rgb(190, 48, 55)            // shadda
                '\u0653', '\u0670' -> Color.rgb(164, 116, 25) // madda / long vowel
                else -> null
            }
            // Each listed mark is one UTF-16 char and gets its own span, so base letters keep the
            // default color.
            if (color != null) result.setSpan(ForegroundColorSpan(color), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }
}
