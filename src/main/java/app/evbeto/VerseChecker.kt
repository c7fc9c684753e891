/*
 * Normalises Arabic text and compares the expected and recognised word lists by edit distance,
 * returning a fixed English verdict; only an exact word-for-word match after normalisation counts
 * as a match.
 */
package app.evbeto

/**
 * Performs a transparent word-sequence comparison only. It deliberately does NOT
 * certify tajweed, elongation, ghunnah or pronunciation.
 */
object VerseChecker {
    /**
     * Lowercases, strips marks in the listed ranges, folds several letter variants to one form,
     * turns every other non-letter into a space and collapses runs of spaces.
     */
    private fun simplified(value: String): String =
        value.lowercase().replace(Regex("[\\u064B-\\u065F\\u06D6-\\u06ED\\u0640]"), "") // harakat/annotations/tatweel
            .replace('\u0671', '\u0627') // alef wasla
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0649', '\u064A').replace('\u0629', '\u0647').replace('\u0624', '\u0648').replace('\u0626', '\u064A')
            .replace(Regex("[^\\u0621-\\u064A\\u0670\\s]"), " ") // the dagger alef stays for same()
            .trim().replace(Regex("\\s+"), " ")

    /** A dagger alef (U+0670) matches as an alef or left out, as a speech recogniser writes it. */
    private fun spellings(word: String) = setOf(word.replace('\u0670', '\u0627'), word.replace("\u0670", ""))
    private fun same(a: String, b: String) = spellings(a).any { it in spellings(b) }

    fun compare(expectedOriginal: String, recognized: String): String {
        if (recognized.isBlank()) return "No clear words recognized. Repeat in a quiet place."
        val expected = simplified(expectedOriginal).split(" ").filter { it.isNotBlank() }
        var said = simplified(recognized).split(" ").filter { it.isNotBlank() }
        val openingPrefix = simplified("بسم الله الرحمن الرحيم").split(" ")
        fun opens(words: List<String>) = words.size >= 4 && words.zip(openingPrefix).all { (a, b) -> same(a, b) }
        // A recogniser may include the four-word opening before a verse that does not start with
        // it; those words are dropped so they do not count as extra words.
        if (!opens(expected) && opens(said)) {
            said = said.drop(4)
        }
        if (said.isEmpty()) {
            return "Only the opening Basmala was recognized. Recite the selected ayah to review its word sequence."
        }

        // dp[i][j] is the fewest insertions, deletions or substitutions that turn the first i
        // expected words into the first j said words; expected "a b c" against said "a c" ends at
        // 1.
        val dp = Array(expected.size + 1) { IntArray(said.size + 1) }
        for (i in 0..expected.size) dp[i][0] = i
        for (j in 0..said.size) dp[0][j] = j
        for (i in 1..expected.size) for (j in 1..said.size) {
            val cost = if (same(expected[i - 1], said[j - 1])) 0 else 1
            dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
        }
        return if (dp[expected.size][said.size] == 0) {
            "Word sequence appears to match. This is NOT a Tajweed or pronunciation certification."
        } else {
            "Possible word-sequence difference (or speech-recognition error). Review with the original ayah. Tajweed has NOT been evaluated."
        }
    }
}
