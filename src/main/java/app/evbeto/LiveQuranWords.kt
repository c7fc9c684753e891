/*
 * Reduces Arabic words to bare letters and compares a reference word with a heard one, either
 * exactly or within one letter edit.
 */
package app.evbeto

import kotlin.math.abs

object LiveQuranWords {
    fun normal(s: String): String {
        // Folds alef and hamza-carrier variants into base letters and strips the listed mark
        // ranges and tatweel.
        var normalized = s
            .replace('ٰ', 'ا')
            .replace(Regex("[\\u064B-\\u065F\\u06D6-\\u06ED\\u0640]"), "")
            .replace('ٱ', 'ا')
            .replace('أ', 'ا')
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ى', 'ي')
            .replace('ؤ', 'و')
            .replace('ئ', 'ي')
        // Drops anything outside the basic Arabic letter range, including spaces, digits and Latin
        // text.
        normalized = normalized.replace(Regex("[^\\u0621-\\u064A]"), "")
        return normalized
    }

    fun tokens(s: String): List<String> =
        s.split(Regex("\\s+")).map(::normal).filter(String::isNotBlank)

    /**
     * Superscript alef is either read as a full alef or dropped, which gives up to two candidate
     * spellings.
     */
    private fun sourceSpellings(reference: String): List<String> =
        listOf(normal(reference), normal(reference.replace("ٰ", "")))
            .distinct()
            .filter(String::isNotBlank)

    fun exact(reference: String, heard: String): Boolean =
        sourceSpellings(reference).any { it == heard }

    // Tolerates one changed, inserted or missing letter.
    fun near(reference: String, heard: String): Boolean {
        return sourceSpellings(reference).any { oneEditDifference(it, heard) }
    }

    private fun oneEditDifference(a: String, b: String): Boolean {
        // Words shorter than three letters never count as near.
        if (a.length < 3 || b.length < 3 || abs(a.length - b.length) > 1) return false
        var i = 0
        var j = 0
        var edits = 0
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) {
                i++
                j++
                continue
            }
            edits++
            if (edits > 1) return false
            when {
                a.length > b.length -> i++
                b.length > a.length -> j++
                else -> {
                    i++
                    j++
                }
            }
        }
        // Unconsumed tail letters count as edits: abcd against abd spends one edit skipping c,
        // then ends true.
        return edits + (a.length - i) + (b.length - j) <= 1
    }
}
