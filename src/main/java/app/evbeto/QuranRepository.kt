/*
 * Loads the Quran text and surah metadata from assets at construction and refuses to build unless
 * every check passes: the text's SHA-256 must equal TEXT_SHA256, metadata must list 114 surahs,
 * and the parsed verses must total 6236 and run 1..count in each surah. Any failed check throws
 * IllegalStateException from the constructor. Afterwards it serves verses grouped by surah.
 */
package app.evbeto

import android.content.Context
import org.json.JSONArray
import java.security.MessageDigest

class QuranRepository(private val context: Context) {
    val surahs: List<Surah>
    val sourceLabel = "Tanzil Project · Uthmani · Hafs"
    private val verses: Map<Int, List<Ayah>>

    init {
        val raw = context.assets.open("quran-uthmani.txt").use { it.readBytes() }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw)
            .joinToString("") { "%02X".format(it) }
        check(digest == TEXT_SHA256) { "Quran integrity check failed: unexpected source bytes" }
        val metadata = context.assets.open("suras.json").bufferedReader().use { it.readText() }
        val array = JSONArray(metadata)
        check(array.length() == 114) { "Surah count is not 114" }
        surahs = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            Surah(item.getInt("id"), item.getString("latin"), item.getString("english"), item.getInt("count"))
        }

        // Lines are "surah|ayah|text"
        val parsed = mutableListOf<Ayah>()
        for (line in String(raw, Charsets.UTF_8).lineSequence()) {
            // Only lines starting with a digit and containing a bar are parsed; all others are
            // skipped.
            if (line.isEmpty() || !line[0].isDigit() || '|' !in line) continue
            val firstSplit = line.indexOf('|')
            val secondSplit = line.indexOf('|', firstSplit + 1)
            if (secondSplit <= firstSplit) continue
            val surah = line.substring(0, firstSplit).toIntOrNull()
            val ayah = line.substring(firstSplit + 1, secondSplit).toIntOrNull()
            // Everything after the second bar is kept as the text, even if it contains more bars.
            if (surah != null && ayah != null) parsed += Ayah(surah, ayah, line.substring(secondSplit + 1))
        }
        check(parsed.size == 6236) { "Quran verse count invalid" }

        verses = parsed.groupBy(Ayah::surah)
        surahs.forEach { surah ->
            val list = verses[surah.id]
            // Comparing with 1..count rejects gaps, duplicates and out-of-order numbers.
            check(list != null && list.size == surah.count && list.map(Ayah::number) == (1..surah.count).toList()) {
                "Quran numbering or verse boundaries do not match metadata"
            }
        }
    }

    fun ayat(surah: Int): List<Ayah> = verses[surah].orEmpty()

    /**
     * Position equals number - 1 because the init check enforces 1..count order; out-of-range
     * numbers give null.
     */
    fun ayah(surah: Int, number: Int): Ayah? = verses[surah]?.getOrNull(number - 1)

    /**
     * Looks up by list position, so surah 1 is the first metadata entry.
     */
    fun title(surah: Int): String = surahs.getOrNull(surah - 1)?.latin ?: "Unknown"

    companion object {
        const val TEXT_SHA256 = "B9027E22EB7E69D326F1EB7467FED8B7BC1ECCBE1A894887ED2B3FEB4EF5FC90"
    }
}
