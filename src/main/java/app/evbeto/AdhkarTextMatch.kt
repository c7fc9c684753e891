/*
 * Compares two strings after removing combining marks, folding several characters together and
 * keeping only one code range. A blank first string never matches.
 */
package app.evbeto

import java.text.Normalizer

object AdhkarTextMatch {
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace('\u0623', '\u0627')
            .replace('\u0625', '\u0627')
            .replace('\u0622', '\u0627')
            .replace('\u0671', '\u0627')
            .replace('\u0649', '\u064a')
            .filter { it.code in 0x0621..0x064A }

    fun same(first: String, second: String): Boolean =
        first.isNotBlank() && normalize(first) == normalize(second)
}
